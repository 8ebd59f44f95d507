package com.wm.util;

import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.util.coder.IDataXMLCoder;
import com.zallador.util.IDataMap;

import java.io.File;
import java.io.IOException;

/**
 * The proxy aliases, kept in config/proxyAliases.cnf under "proxyAliases": records of alias,
 * protocol (http, https or socks), status ("Enabled" or not), host, port, username, handle (of the
 * password in the password store), socksVersion ("4" or "5") and isDefault.
 */
public class ISProxyManager {

    /** The settings of the proxy alias, or null when there is none of that name. */
    public static Values getProxyDetails(String alias) throws IOException {
        for (Values details : listProxyAliases()) {
            if (details.getString("alias").equals(alias)) {
                return details;
            }
        }
        return null;
    }

    /** All proxy aliases, in the order of the file. */
    public static Values[] listProxyAliases() throws IOException {
        File file = new File(Server.getConfDir(), "proxyAliases.cnf");
        IData[] records = file.isFile()
                ? new IDataMap(new IDataXMLCoder().readFromFile(file)).getAsIDataArray("proxyAliases") : null;
        Values[] aliases = new Values[records == null ? 0 : records.length];
        for (int i = 0; i < aliases.length; i++) {
            aliases[i] = Values.use(records[i]);
        }
        return aliases;
    }
}
