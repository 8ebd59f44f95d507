/*
 * Checks the web service endpoint alias facade against a test server, which is started before each
 * test and whose home directory is kept in home. Each test creates, renames, updates or deletes
 * aliases through the add helper. It then checks three things: the per-type config files under
 * config/endpoints, the outbound password store, and what the facade reads back, often after
 * restarting the server on the same home. Stored passwords are looked up by handles built from a
 * prefix constant plus alias type, transport and alias, so every check depends on that naming
 * scheme.
 */
package com.wm.app.b2b.ws.util;

import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.TestServer;
import com.wm.app.b2b.server.jms.consumer.JMSTriggerFacade;
import com.wm.app.b2b.server.wss.WSStackDeploymentUtils;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.websvc.WSEndpoint;
import com.wm.lang.websvc.WSEndpoint.TransportInfo.TransportType;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;
import com.wm.util.security.WmSecureString;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static com.wm.lang.websvc.WSEndpoint.CONSUMER;
import static com.wm.lang.websvc.WSEndpoint.MESSAGE_ADDRESSING;
import static com.wm.lang.websvc.WSEndpoint.PROVIDER;
import static org.junit.jupiter.api.Assertions.*;

class WSEndpointManagerFacadeTest {

    static final TransportType HTTP = TransportType.HTTP;
    /**
     * Handle prefix for transport passwords; a full handle appends type, transport and alias, so
     * the consumer HTTP alias orders is stored under TRANSPORT + "CONSUMER.HTTP.orders".
     */
    static final String TRANSPORT = "wm.is.admin.WSEndpoint.transport.";
    /**
     * Prefix for message-level passwords, and for the Kerberos client password, under the same
     * type.transport.alias suffix.
     */
    static final String MESSAGE = "wm.is.admin.WSEndpoint.message.";
    static final String KRB = "wm.is.admin.WSEndpoint.message.krb.";

    /**
     * Reused by every restart in a test, so config files and stored passwords written before the
     * stop must be found again after it.
     */
    File home;

    @BeforeEach
    void start() throws Exception {
        home = TestServer.start();
    }

    @AfterEach
    void stop() {
        // System properties are JVM-wide, so the audit switch set by one test is cleared here to
        // keep it from reaching the tests that follow.
        System.clearProperty("watt.server.audit.security.enabled");
        TestServer.stop();
    }

    /**
     * Builds Values from alternating key and value arguments, so data("host", "h1", "user", "u")
     * gives two pairs; an odd count fails on the last key and a non-String key fails the cast.
     */
    static Values data(Object... kv) {
        Values v = new Values();
        for (int i = 0; i < kv.length; i += 2) {
            v.put((String) kv[i], kv[i + 1]);
        }
        return v;
    }

    /**
     * Passing a null password gives an alias with no transport password, which the update test
     * uses to clear the stored one.
     */
    static WSEndpoint.HTTPTransportInfo http(String user, String password) {
        return new WSEndpoint.HTTPTransportInfo(HTTP, data("host", "h1", "user", user, "password", password));
    }

    static WSEndpoint.JMSEndpointInfo jms(String destination) {
        return new WSEndpoint.JMSEndpointInfo(data("connectionAliasName", "c1", "destinationName", destination,
                "destinationType", "QUEUE"));
    }

    /**
     * Returns null when the store holds nothing under the handle, which is how the tests check
     * that a password was removed.
     */
    static String secret(String handle) throws Exception {
        WmSecureString s = OutboundPasswordManager.retrievePassword(handle);
        return s == null ? null : s.toString();
    }

    /**
     * Fills in description "d" and execute ACL "acl"; the tests pass null as oldAlias to create,
     * the same alias to update, and a different alias to rename.
     */
    static WSEndpoint add(String alias, String oldAlias, WSEndpoint.WSEndpointAliasType type,
            WSEndpoint.TransportInfo t, WSEndpoint.MessageInfo m, WSEndpoint.MessageAddressingProperties ma)
            throws Exception {
        return WSEndpointManagerFacade.addEndpoint(alias, oldAlias, "d", type, t, m, ma, null, "acl");
    }

    @Test
    void addedConsumerIsReadBackAfterRestartWithItsPassword() throws Exception {
        add("orders", null, CONSUMER, http("u", "secret"), null, null);
        // The alias and its host must reach the consumer HTTP config file, while the password must
        // appear only in the password store.
        String file = Files.readString(new File(home, "config/endpoints/consumerHTTP.cnf").toPath());
        assertTrue(file.contains("orders") && file.contains("h1"));
        assertFalse(file.contains("secret"));
        assertEquals("secret", secret(TRANSPORT + "CONSUMER.HTTP.orders"));

        // Restarting on the same home forces the alias to be reloaded from the file and its
        // password to be read back from the store.
        TestServer.stop();
        TestServer.start(home);
        WSEndpoint e = WSEndpointManagerFacade.getConsumerEndpoint("orders", HTTP);
        assertEquals("secret", ((WSEndpoint.HTTPTransportInfo) e.getTransportInfo()).getPassword());
        assertEquals("acl", WSEndpointManagerFacade.getEndpoint("orders", CONSUMER, HTTP).getExecuteACL());
        assertEquals("orders", WSEndpointManagerFacade.listConsumerEndpoints(HTTP)[0].getAliasName());
        assertTrue(WSEndpointManagerFacade.endpointExists("orders", CONSUMER, HTTP));
        // Lookups are keyed by transport as well, so the same alias does not exist for HTTPS.
        assertFalse(WSEndpointManagerFacade.endpointExists("orders", CONSUMER, TransportType.HTTPS));
    }

    @Test
    void renameMovesThePasswordsAndAnUpdateStoresTheNewSecrets() throws Exception {
        add("a", null, CONSUMER, http("u", "p1"), null, null);
        // Kerberos is on here, so this message info carries both a message password and a Kerberos
        // client password.
        WSEndpoint.MessageInfo m = new WSEndpoint.MessageInfo(data("user", "mu", "password", "mp",
                "kerberos", Boolean.TRUE, "clientPassword", "kp"));
        // Renames a to b and changes the transport password, so every secret must move to handles
        // ending in b.
        add("b", "a", CONSUMER, http("u", "p2"), m, null);

        assertFalse(WSEndpointManagerFacade.endpointExists("a", CONSUMER, HTTP));
        assertNull(secret(TRANSPORT + "CONSUMER.HTTP.a"));
        assertEquals("p2", secret(TRANSPORT + "CONSUMER.HTTP.b"));
        assertEquals("mp", secret(MESSAGE + "CONSUMER.HTTP.b"));
        assertEquals("kp", secret(KRB + "CONSUMER.HTTP.b"));
        String file = Files.readString(new File(home, "config/endpoints/consumerHTTP.cnf").toPath());
        // Neither the message password nor the Kerberos password may be written to the config
        // file.
        assertFalse(file.contains("mp") || file.contains("kp"));

        // an update that leaves out the transport password removes the stored one
        add("b", "b", CONSUMER, http("u", null), m, null);
        assertNull(secret(TRANSPORT + "CONSUMER.HTTP.b"));
        // The message password is still returned because m still carries it and the update stores
        // it again.
        assertEquals("mp", WSEndpointManagerFacade.getConsumerEndpoint("b", HTTP).getMessageInfo().getPassword());
    }

    @Test
    void deleteRemovesTheAliasAndItsPasswords() throws Exception {
        add("a", null, CONSUMER, http("u", "p1"), new WSEndpoint.MessageInfo(data("user", "mu", "password", "mp")), null);
        assertTrue(WSEndpointManagerFacade.deleteEndpoint("a", CONSUMER, HTTP));
        assertFalse(WSEndpointManagerFacade.endpointExists("a", CONSUMER, HTTP));
        assertNull(secret(TRANSPORT + "CONSUMER.HTTP.a"));
        assertNull(secret(MESSAGE + "CONSUMER.HTTP.a"));
        // A second delete finds no alias and returns false.
        assertFalse(WSEndpointManagerFacade.deleteEndpoint("a", CONSUMER, HTTP));
    }

    @Test
    void exportMasksPasswordsAndAddsTheJMSSettings() throws Exception {
        add("a", null, CONSUMER, http("u", "p1"), new WSEndpoint.MessageInfo(data("user", "mu", "password", "mp",
                "kerberos", "true", "clientPassword", "kp")), null);
        Values out = Values.use(WSEndpointManagerFacade.getEndpointAsIData(
                WSEndpointManagerFacade.getConsumerEndpoint("a", HTTP)));
        Values t = out.getValues("transportInfo");
        Values m = out.getValues("messageInfo");
        // The export replaces each password with five asterisks and adds the handle under which
        // the real value is stored.
        assertEquals("*****", t.getString("password"));
        assertEquals(TRANSPORT + "CONSUMER.HTTP.a", t.getString("handle"));
        assertEquals("*****", m.getString("password"));
        assertEquals(MESSAGE + "CONSUMER.HTTP.a", m.getString("handle"));
        assertEquals("*****", m.getString("clientPassword"));
        assertEquals(KRB + "CONSUMER.HTTP.a", m.getString("msgKrbHandle"));
        assertEquals("acl", out.getString("executeACL"));

        // For a JMS provider, the export derives a jmsURI from destination type and name, so QUEUE
        // and q1 give jms:queue:q1.
        add("p", null, PROVIDER, jms("q1"), null, null);
        out = Values.use(WSEndpointManagerFacade.getEndpointAsIData(
                WSEndpointManagerFacade.getProviderEndpoint("p", TransportType.JMS)));
        assertEquals("jms:queue:q1", out.getValues("transportInfo").getValues("wsdlInfo").getString("jmsURI"));
        // Provider exports carry no executeACL key, unlike the consumer export above.
        assertFalse(out.containsKey("executeACL"));
        add("c", null, CONSUMER, jms("q2"), null, null);
        out = Values.use(WSEndpointManagerFacade.getEndpointAsIData(
                WSEndpointManagerFacade.getConsumerEndpoint("c", TransportType.JMS)));
        // A JMS consumer export gains a settingsInfo with deliveryMode PERSISTENT, although jms()
        // sets no delivery mode.
        assertEquals("PERSISTENT", out.getValues("transportInfo").getValues("settingsInfo").getString("deliveryMode"));
    }

    @Test
    void jmsProviderAliasKeepsItsTriggerThroughRenameRestartAndDelete() throws Exception {
        add("jp", null, PROVIDER, jms("q1"), null, null);
        // Adding a JMS provider alias creates a trigger under the alias name, and renaming it
        // removes the trigger under the old name.
        assertNotNull(JMSTriggerFacade.getTrigger("jp"));
        add("jp2", "jp", PROVIDER, jms("q1"), null, null);
        assertNull(JMSTriggerFacade.getTrigger("jp"));

        // Trigger settings are stored with the alias, so maxRetry and the destination must both
        // survive the restart.
        WSEndpointManagerFacade.updateJMSEndpointInfo("jp2", data("maxRetry", "3"));
        TestServer.stop();
        TestServer.start(home);
        Values loaded = Values.use(JMSTriggerFacade.getTrigger("jp2"));
        assertEquals("3", loaded.getValues("trigger").getString("maxRetry"));
        assertEquals("q1", loaded.getValues("transportInfo").getString("destinationName"));

        assertTrue(WSEndpointManagerFacade.deleteEndpoint("jp2", PROVIDER, TransportType.JMS));
        assertNull(JMSTriggerFacade.getTrigger("jp2"));
    }

    @Test
    void redeployDeploysTheDescriptorsBoundToTheAliasAndTransport() throws Exception {
        // The server is stopped so that the descriptors written next are loaded when it starts
        // again.
        TestServer.stop();
        // d1 and d2 bind orders over HTTP, d2 in lower case; d3 binds orders over JMS, and d4
        // binds an alias that differs only in case.
        descriptor("ws.a", "d1", binder("orders", "HTTP"));
        descriptor("ws.a.b", "d2", binder("x", "HTTP"), binder("orders", "http"));
        descriptor("ws", "d3", binder("orders", "JMS"));
        descriptor("other", "d4", binder("Orders", "HTTP"));
        TestServer.start(home);
        // Clears the deployments recorded during startup, so only those made by the redeploy are
        // compared.
        WSStackDeploymentUtils.getDeployed().clear();

        WSEndpointManagerFacade.redeployWSD("orders", "http");
        // Only d1 and d2 are expected, in that order: the transport matches in any case, the alias
        // must match exactly, and the JMS binding is skipped.
        assertEquals(List.of(NSName.create("ws.a:d1"), NSName.create("ws.a.b:d2")), WSStackDeploymentUtils.getDeployed());
    }

    void descriptor(String folder, String name, IData... binders) throws Exception {
        // Folder dots become directories, so folder ws.a.b with name d2 is written to
        // packages/Ws/ns/ws/a/b/d2/node.ndf.
        new XMLCoder().writeToFile(new File(home, "packages/Ws/ns/" + folder.replace('.', '/') + "/" + name + "/node.ndf"),
                data("node_type", "webServiceDescriptor", "binders", binders));
    }

    static IData binder(String alias, String transport) {
        return data("portAlias", alias, "transportType", transport);
    }

    @Test
    void addUpdateAndDeleteWriteTheirSecurityAuditLines() throws Exception {
        // Turns on security auditing for this test only; stop() clears it again.
        System.setProperty("watt.server.audit.security.enabled", "true");
        add("a", null, CONSUMER, http("u", "p1"), null, null);
        add("a", "a", CONSUMER, http("u", "p2"), null, null);
        WSEndpointManagerFacade.deleteEndpoint("a", CONSUMER, HTTP);

        String log = Files.readString(new File(home, "logs/server.log").toPath());
        assertTrue(log.contains("SECURITY WEB SERVICES 137 SUCCESS a"));
        // The update line lists the transport settings, host and user, but never the password,
        // which is also checked against the whole log below.
        assertTrue(log.contains("SECURITY WEB SERVICES 138 SUCCESS a  { {host=h1, user=u} }"));
        assertTrue(log.contains("SECURITY WEB SERVICES 139 SUCCESS a"));
        assertFalse(log.contains("p2"));
    }

    @Test
    void providerResponseMapGetsTheMessageAddressingPasswords() throws Exception {
        // The message-addressing alias ma holds the password that the provider's response map must
        // pick up.
        add("ma", null, MESSAGE_ADDRESSING, http("u", "mapw"), null, null);
        add("p", null, PROVIDER, http("u", "ppw"), null, new WSEndpoint.MessageAddressingProperties(data(
                "responseMap", new IData[] {data("address", "http://client/reply", "alias", "ma", "transportType", "HTTP")})));
        // The test expects no transport password under the provider's handle even though ppw was
        // passed.
        assertNull(secret(TRANSPORT + "PROVIDER.HTTP.p"));

        TestServer.stop();
        TestServer.start(home);
        WSEndpoint p = WSEndpointManagerFacade.getProviderEndpoint("p", HTTP);
        // After the restart the reply address resolves to the ma endpoint, whose password is
        // filled in from the store.
        WSEndpoint ma = p.getMessageAddressingProperties().getResponseToMap().get("http://client/reply");
        assertEquals("mapw", ((WSEndpoint.HTTPTransportInfo) ma.getTransportInfo()).getPassword());
    }

    @Test
    void theThreeAliasTypesAreKeptApart() throws Exception {
        // One alias name under all three alias types, each with its own transport password.
        add("same", null, CONSUMER, http("u", "c"), null, null);
        add("same", null, MESSAGE_ADDRESSING, http("u", "m"), null, null);
        add("same", null, PROVIDER, http("u", "p"), null, null);
        // Deleting the consumer alias must leave the message-addressing and provider aliases,
        // their passwords and the provider file untouched.
        assertTrue(WSEndpointManagerFacade.deleteEndpoint("same", CONSUMER, HTTP));

        assertNull(secret(TRANSPORT + "CONSUMER.HTTP.same"));
        assertEquals("m", secret(TRANSPORT + "MESSAGE_ADDRESSING.HTTP.same"));
        assertEquals(1, WSEndpointManagerFacade.listMsgAddressingEndpoints(HTTP).length);
        assertEquals(1, WSEndpointManagerFacade.listProviderEndpoints(HTTP).length);
        assertEquals(0, WSEndpointManagerFacade.listConsumerEndpoints(HTTP).length);
        assertTrue(Files.readString(new File(home, "config/endpoints/providerHTTP.cnf").toPath()).contains("same"));
    }
}
