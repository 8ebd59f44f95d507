/*
 * Keeps nine tables of web service endpoint aliases in memory, one per pair of alias type and
 * transport, each mapping an alias name to a stored record. Whenever one of a table's aliases
 * changes, the whole table is written back to its own XML file. The factory stores each table and
 * its file under the same string key, so a lookup for any of these pairs finds both. Every public
 * instance method is synchronized on the manager, so reads, edits and the file write that follows
 * an edit never interleave. Records become WSEndpoint objects only on the way out, through
 * toEndpoint, which can call getEndpoint again to resolve a provider's response aliases.
 */
package com.wm.lang.websvc;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.websvc.WSEndpoint.TransportInfo.TransportType;
import com.wm.lang.websvc.WSEndpoint.WSEndpointAliasType;
import com.wm.util.ServerException;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The web service endpoint aliases, one file per alias type and transport, each a record of the
 * aliases by name. Passwords are never written to these files: they live in the password store.
 */
public class WSEndpointManager {

    /**
     * The file of each table, under the same key as in tables. save writes to it even when it did
     * not exist at load time.
     */
    private final Map<String, File> files = new HashMap<>();
    /**
     * The alias records of each table by name. These are the records written out, so their
     * transport and message data have had password and clientPassword removed.
     */
    private final Map<String, Values> tables = new HashMap<>();

    /** Loads the nine alias files; a missing file is an empty one. */
    public static WSEndpointManager createWSEndpointManager(File consumerHTTP, File consumerHTTPS, File consumerJMS,
            File messageAddressingHTTP, File messageAddressingHTTPS, File messageAddressingJMS,
            File providerHTTP, File providerHTTPS, File providerJMS) throws ServerException {
        // The parameter order sets the key: index i gets alias type types[i / 3] and transport
        // TransportType.values()[i % 3], which relies on that enum listing its constants in the
        // HTTP, HTTPS, JMS order of the parameters. For example, i = 5 (messageAddressingJMS)
        // gives types[1], MESSAGE_ADDRESSING, and the third transport constant.
        File[] all = {consumerHTTP, consumerHTTPS, consumerJMS, messageAddressingHTTP, messageAddressingHTTPS,
                messageAddressingJMS, providerHTTP, providerHTTPS, providerJMS};
        WSEndpointAliasType[] types = {WSEndpoint.CONSUMER, WSEndpoint.MESSAGE_ADDRESSING, WSEndpoint.PROVIDER};
        WSEndpointManager manager = new WSEndpointManager();
        for (int i = 0; i < all.length; i++) {
            String key = key(types[i / 3], TransportType.values()[i % 3]);
            try {
                // A path that is not an existing regular file starts an empty table. The file is
                // still recorded below, so the first save creates it.
                manager.tables.put(key, all[i].isFile() ? new IDataXMLCoder().readFromFile(all[i]) : new Values());
            } catch (IOException e) {
                // A read failure stops the whole load, and no manager is returned, even for tables
                // already read.
                throw new ServerException(null, null, "Cannot read {0}: {1}", new Object[] {all[i], e});
            }
            manager.files.put(key, all[i]);
        }
        return manager;
    }

    private static String key(WSEndpointAliasType aliasType, TransportType transportType) {
        return aliasType + "." + transportType;
    }

    public synchronized WSEndpoint getEndpoint(String alias, WSEndpointAliasType aliasType, TransportType transportType) {
        // An unknown alias gives a null record, and the caller gets null.
        Values record = tables.get(key(aliasType, transportType)).getValues(alias);
        return record == null ? null : toEndpoint(alias, aliasType, transportType, record);
    }

    public synchronized WSEndpoint[] listEndpoints(WSEndpointAliasType aliasType, TransportType transportType) {
        List<WSEndpoint> list = new ArrayList<>();
        // Builds a fresh endpoint for each record, in the cursor order of the table. The cursor is
        // destroyed only after the loop.
        IDataCursor c = tables.get(key(aliasType, transportType)).getCursor();
        while (c.next()) {
            list.add(toEndpoint(c.getKey(), aliasType, transportType, Values.use((IData) c.getValue())));
        }
        c.destroy();
        return list.toArray(new WSEndpoint[0]);
    }

    /**
     * Adds the alias, or replaces it; with an oldAlias other than alias, the old one is renamed.
     * The JMS trigger settings of the replaced alias stay with it.
     */
    public synchronized WSEndpoint addEndpoint(String alias, String oldAlias, String description,
            WSEndpointAliasType aliasType, WSEndpoint.TransportInfo transportInfo, WSEndpoint.MessageInfo messageInfo,
            WSEndpoint.MessageAddressingProperties messageAddressingProperties,
            ReliableMessagingConfiguration reliableMessagingConfiguration, String executeACL) throws IOException {
        TransportType transportType = transportInfo.getTransportType();
        Values table = tables.get(key(aliasType, transportType));
        // The record being replaced is the one under oldAlias when it is given, else the one under
        // alias. Only its trigger is carried into the new record.
        Values old = table.getValues(oldAlias != null ? oldAlias : alias);
        Values record = new Values(new Object[][] {
                {"description", description},
                {"transportInfo", withoutSecrets(transportInfo.getAsData(aliasType))},
                {"messageInfo", messageInfo == null ? null : withoutSecrets(messageInfo.getAsData(aliasType))},
                {"messageAddressingProperties", messageAddressingProperties == null ? null
                        : messageAddressingProperties.getAsData(aliasType)},
                {"reliableMessagingProperties", reliableMessagingConfiguration == null ? null
                        : reliableMessagingConfiguration.getIData()},
                {"executeACL", executeACL},
                {"trigger", old == null ? null : old.get("trigger")}});
        // When oldAlias is null or equal to alias, the put below simply overwrites the entry. Only
        // a real rename removes the old name first.
        if (oldAlias != null && !oldAlias.equals(alias)) {
            table.remove(oldAlias);
        }
        table.put(alias, record);
        // The table changes in memory before the write, so when save throws IOException the change
        // is kept in memory even though the write failed.
        save(aliasType, transportType);
        return toEndpoint(alias, aliasType, transportType, record);
    }

    /** Removes the alias; the removed endpoint, or null when there was none. */
    public synchronized WSEndpoint deleteEndpoint(String alias, WSEndpointAliasType aliasType, TransportType transportType)
            throws IOException {
        // When the alias is absent, nothing is removed or written.
        Values record = tables.get(key(aliasType, transportType)).getValues(alias);
        if (record == null) {
            return null;
        }
        tables.get(key(aliasType, transportType)).remove(alias);
        save(aliasType, transportType);
        return toEndpoint(alias, aliasType, transportType, record);
    }

    /** Keeps the JMS trigger settings of a JMS provider alias; an unknown alias is ignored. */
    public synchronized void updateJMSEndpointTrigger(String alias, IData triggerData) {
        // Triggers are kept only in the PROVIDER/JMS table. The record is changed in place and
        // then the whole table is rewritten.
        Values record = tables.get(key(WSEndpoint.PROVIDER, TransportType.JMS)).getValues(alias);
        if (record != null) {
            record.put("trigger", triggerData);
            try {
                save(WSEndpoint.PROVIDER, TransportType.JMS);
            } catch (IOException e) {
                // Wrapped because the method declares no checked exceptions. The trigger stays set
                // in memory even when the write fails.
                throw new UncheckedIOException(e);
            }
        }
    }

    /** For each JMS provider alias: its "alias", its JMS "transportInfo" and its "trigger" settings. */
    public synchronized List<IData> getEndpointTriggersAsData() {
        List<IData> list = new ArrayList<>();
        // Each entry is a new record. trigger is null for an alias whose trigger was never set or
        // carried over.
        IDataCursor c = tables.get(key(WSEndpoint.PROVIDER, TransportType.JMS)).getCursor();
        while (c.next()) {
            Values record = Values.use((IData) c.getValue());
            list.add(new Values(new Object[][] {{"alias", c.getKey()},
                    {"transportInfo", record.get("transportInfo")}, {"trigger", record.get("trigger")}}));
        }
        c.destroy();
        return list;
    }

    private void save(WSEndpointAliasType aliasType, TransportType transportType) throws IOException {
        String key = key(aliasType, transportType);
        // Writes the whole table for the key, not just the changed alias.
        new IDataXMLCoder().writeToFile(files.get(key), tables.get(key));
    }

    private static Values withoutSecrets(IData data) {
        // Removes only these two top-level keys, acting on the Values that Values.use gives for
        // data.
        Values v = Values.use(data);
        v.remove("password");
        v.remove("clientPassword");
        return v;
    }

    /** A new endpoint of the record; a provider's response map is resolved to the current aliases. */
    private WSEndpoint toEndpoint(String alias, WSEndpointAliasType aliasType, TransportType transportType,
            Values record) {
        IData transport = record.getIData("transportInfo");
        IData message = record.getIData("messageInfo");
        IData addressing = record.getIData("messageAddressingProperties");
        IData reliable = record.getIData("reliableMessagingProperties");
        WSEndpoint.MessageAddressingProperties properties = null;
        if (addressing != null) {
            properties = new WSEndpoint.MessageAddressingProperties(addressing);
            IData[] responses = (IData[]) Values.use(addressing).get("responseMap");
            // Only provider endpoints resolve the responseMap. Each entry names an address, an
            // alias and a transport type name.
            if (aliasType == WSEndpoint.PROVIDER && responses != null) {
                for (IData response : responses) {
                    Values r = Values.use(response);
                    // Looks the alias up in the MESSAGE_ADDRESSING table for that transport, so an
                    // unknown alias maps the address to null. A transportType that is not a
                    // TransportType constant name makes valueOf throw IllegalArgumentException.
                    // The nested getEndpoint re-enters the lock this thread already holds.
                    properties.getResponseToMap().put(r.getString("address"), getEndpoint(r.getString("alias"),
                            WSEndpoint.MESSAGE_ADDRESSING, TransportType.valueOf(r.getString("transportType"))));
                }
            }
        }
        // JMS transport data becomes a JMSEndpointInfo, while HTTP and HTTPS both become an
        // HTTPTransportInfo that carries the transport type.
        return new WSEndpoint(alias, record.getString("description"), aliasType,
                transportType == TransportType.JMS ? new WSEndpoint.JMSEndpointInfo(transport)
                        : new WSEndpoint.HTTPTransportInfo(transportType, transport),
                message == null ? null : new WSEndpoint.MessageInfo(message), properties,
                reliable == null ? null : new ReliableMessagingConfiguration(reliable), record.getString("executeACL"));
    }
}
