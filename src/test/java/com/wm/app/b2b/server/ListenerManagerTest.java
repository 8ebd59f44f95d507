/*
 * Starts a real test server per test and checks the listener manager end to end: ports serving
 * HTTP, the records in WmRoot's listeners.cnf and in server.cnf, passwords moved to the outbound
 * password store, port access lists, the re-keying of old records, refused registrations and
 * records that fail to load. Most tests change or read the config files, restart the server on the
 * same home with TestServer.stop and start, and check what came back.
 */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.util.Config;
import com.wm.util.StringSet;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.coder.XMLCoder;
import com.wm.util.security.WmSecureString;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import wm.server.net.HTTPListenerFactory;
import wm.server.net.HTTPRegularInternalListener;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.*;

class ListenerManagerTest {

    /**
     * Java source of a demo.http package with two services: redirect calls
     * pub.flow:setResponseCode with 302 and pub.flow:setResponseHeader with Location /there, so
     * the answer must carry only that status and header; message stores what APLog.getMessage
     * gives for 153 and "x".
     */
    static final String HTTP = "package demo;\n"
            + "import com.wm.data.*;\nimport com.wm.app.b2b.server.*;\n"
            + "public class http {\n"
            + "  public static void redirect(IData p) throws Exception {\n"
            + "    Service.doInvoke(\"pub.flow\", \"setResponseCode\", IDataFactory.create(new Object[][] {{\"responseCode\", \"302\"}, {\"reasonPhrase\", \"Found\"}}));\n"
            + "    Service.doInvoke(\"pub.flow\", \"setResponseHeader\", IDataFactory.create(new Object[][] {{\"fieldName\", \"Location\"}, {\"fieldValue\", \"/there\"}}));\n"
            + "  }\n"
            + "  public static void message(IData p) {\n"
            + "    IDataUtil.put(p.getCursor(), \"message\", com.zallador.is.metadata.util.APLog.getMessage(153, \"x\"));\n"
            + "  }\n"
            + "}\n";

    @AfterEach
    void stop() {
        TestServer.stop();
    }

    /**
     * Redirects are not followed, so a 302 reaches the assertions; with a form, the body is
     * written at once as application/x-www-form-urlencoded, which HTTPDispatcher.input reads after
     * the query parameters.
     */
    static HttpURLConnection http(int port, String path, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Connection", "close");
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    static String echo(int port, String a) throws IOException {
        HttpURLConnection c = http(port, "/invoke/demo.util/echo?a=" + a, null);
        assertEquals(200, c.getResponseCode());
        // The body is the output pipeline in IDataXMLCoder form; the tests expect echoed to hold
        // what was sent as a.
        return IDataUtil.getString(new IDataXMLCoder().decode(c.getInputStream()).getCursor(), "echoed");
    }

    /**
     * A refused connection means nothing listens; an open socket is closed at once by
     * try-with-resources. Other IOExceptions, such as a timeout, propagate.
     */
    static boolean refused(int port) throws IOException {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return false;
        } catch (ConnectException e) {
            return true;
        }
    }

    static File homeWithEcho() throws Exception {
        File home = TestServer.newHome();
        TestServer.addJavaServices(home, "Demo", "demo.util", PackageManagerTest.ECHO, "echo");
        return home;
    }

    static File cnf(File home) {
        return new File(home, "packages/WmRoot/config/listeners.cnf");
    }

    /**
     * listeners.cnf keeps every port's record under "listeners", keyed by the port key.
     */
    static Values listeners(File home) throws IOException {
        return new XMLCoder().readFromFile(cnf(home)).getValues("listeners");
    }

    static ListenerManager lm() {
        return ListenerAdmin.getManager();
    }

    static ServerListenerIf newPort(int port, String alias, String password) throws Exception {
        return lm().getFactory(HTTPListenerFactory.KEY).createListener(new Values(new Object[][] {
                {"port", String.valueOf(port)}, {"bindAddress", "127.0.0.1"}, {"portAlias", alias}, {"password", password}}));
    }

    @Test
    void firstStartServesOnPrimaryAndDiagnosticPortsAndSavesThem() throws Exception {
        File home = homeWithEcho();
        TestServer.start(home);
        int primary = Integer.parseInt(Config.getProperty("watt.server.port"));
        int diag = Integer.parseInt(Main.getDiagnosticPort());

        assertEquals("1", echo(primary, "1"));
        assertEquals("2", echo(diag, "2"));
        assertTrue(Server.isListenersAvailable());
        assertEquals(primary, ListenerAdmin.getPrimaryListener().getPort());
        Values saved = listeners(home);
        // Only the primary and the diagnostic port are saved, each under its generated key, and
        // port is saved as a number, not text.
        assertEquals(2, saved.size());
        assertEquals("Diagnostic", saved.getValues(ListenerKeyGenerator.getHttpPortKey("HTTP", "127.0.0.1", diag)).getString("listenerType"));
        assertEquals(primary, saved.getValues(ListenerKeyGenerator.getHttpPortKey("HTTP", "127.0.0.1", primary)).get("port"));
        assertTrue(Files.readString(new File(home, "config/server.cnf").toPath()).contains("watt.server.diagnostic.port=" + diag));
    }

    @Test
    void httpAnswersFormsErrorsAndWhatPubFlowSet() throws Exception {
        File home = homeWithEcho();
        TestServer.addJavaServices(home, "Demo", "demo.http", HTTP, "redirect");
        TestServer.start(home);
        int port = Integer.parseInt(Config.getProperty("watt.server.port"));

        // a=f%26g is split on & before decoding, so echoed gets f&g in one piece; the query's b=x
        // appears in the output next to it.
        HttpURLConnection c = http(port, "/invoke/demo.util/echo?b=x", "a=f%26g");
        IData out = new IDataXMLCoder().decode(c.getInputStream());
        assertEquals("f&g", IDataUtil.getString(out.getCursor(), "echoed"));
        assertEquals("x", IDataUtil.getString(out.getCursor(), "b"));
        c = http(port, "/invoke/demo.http/redirect", null);
        // pub.flow set the status and Location, so the dispatcher sends them with no XML body.
        assertEquals(302, c.getResponseCode());
        assertEquals("/there", c.getHeaderField("Location"));
        assertEquals(404, http(port, "/invoke/demo.util/missing", null).getResponseCode());
        // /invoke/echo has no folder before a last slash, so no service is named and the answer is
        // 404.
        assertEquals(404, http(port, "/invoke/echo", null).getResponseCode());
        // The test expects a failing run for fail=yes, which the dispatcher answers with 500.
        assertEquals(500, http(port, "/invoke/demo.util/echo?fail=yes", null).getResponseCode());
        // Outside an HTTP request a bad responseCode still throws, because the check comes before
        // the current answer is looked up.
        assertThrows(ServiceException.class, () -> Service.doInvoke("pub.flow", "setResponseCode",
                new Values(new Object[][] {{"responseCode", "abc"}})));
    }

    @Test
    void httpServicesRunInASessionOfTheirOwn() throws Exception {
        File home = TestServer.newHome();
        TestServer.addJavaServices(home, "Demo", "demo.http", HTTP, "message");
        TestServer.start(home);
        HttpURLConnection c = http(Integer.parseInt(Config.getProperty("watt.server.port")), "/invoke/demo.http/message", null);
        // The service runs on an HTTP thread, in the session HTTPDispatcher.invoke creates for it.
        assertEquals("unknown node type x", IDataUtil.getString(new IDataXMLCoder().decode(c.getInputStream()).getCursor(), "message"));
    }

    @Test
    void portAddedAtRunTimeOpensAndComesBackThenRemovalClosesIt() throws Exception {
        File home = homeWithEcho();
        TestServer.start(home);
        int p = TestServer.freePort();
        ServerListenerIf extra = newPort(p, "extra", null);
        lm().registerListener(extra);
        assertEquals("1", echo(p, "1"));
        int q = TestServer.freePort();
        // A second port with the same alias on another port number is accepted at run time.
        lm().registerListener(newPort(q, "extra", null));
        assertTrue(listeners(home).containsKey(extra.getKey()));

        TestServer.stop();
        TestServer.start(home);
        // After the restart p is loaded from the file again, while the port on q is missing and
        // WmRoot's first warning starts with the alias extra.
        assertEquals("2", echo(p, "2"));
        assertNull(lm().getListener(ListenerKeyGenerator.getHttpPortKey("HTTP", "127.0.0.1", q)));
        assertTrue(PackageManager.getPackage("WmRoot").getState().getWarnings().get(0).startsWith("extra: "));

        // Unregistering closes the socket and drops the record from listeners.cnf.
        assertTrue(lm().unregisterListener(extra.getKey()));
        assertTrue(refused(p));
        assertFalse(listeners(home).containsKey(extra.getKey()));
    }

    @Test
    void stopAndStartAPort() throws Exception {
        TestServer.start(homeWithEcho());
        ServerListenerIf primary = ListenerAdmin.getPrimaryListener();
        // stopListener closes the socket while the port stays registered; startListener opens the
        // same port number again.
        lm().stopListener(primary);
        assertTrue(refused(primary.getPort()));
        lm().startListener(primary);
        assertEquals("3", echo(primary.getPort(), "3"));
    }

    @Test
    void addingAPortLeavesAStoppedOneClosed() throws Exception {
        TestServer.start();
        ServerListenerIf primary = ListenerAdmin.getPrimaryListener();
        lm().stopListener(primary);
        int p = TestServer.freePort();
        // Registering another port starts only that one; the stopped primary stays closed.
        lm().registerListener(newPort(p, "added", null));
        assertFalse(refused(p));
        assertTrue(refused(primary.getPort()));
    }

    @Test
    void accessListIsSavedAndAppliedOnTheNextLoad() throws Exception {
        File home = homeWithEcho();
        TestServer.start(home);
        String key = ListenerAdmin.getPrimaryListener().getKey();
        StringSet nodes = new StringSet();
        nodes.add("demo.util:echo");
        // With default exclude and echo in nodes, echo is to be denied on the primary port; the
        // access of a key no listener has is not kept.
        lm().saveSvcAccess(new Values(new Object[][] {{"key", key}, {"nodes", nodes}, {"default", "exclude"}}));
        lm().saveSvcAccess(new Values(new Object[][] {{"key", "HTTPListener@1"}, {"nodes", nodes}}));
        assertNull(lm().getPortAccess("HTTPListener@1"));

        TestServer.stop();
        TestServer.start(home);
        assertEquals(nodes, lm().getPortAccess(key).get("nodes"));
        // The access list survives the restart: the primary port answers 403 for echo, while the
        // diagnostic port still serves it.
        assertEquals(403, http(ListenerAdmin.getPrimaryListener().getPort(), "/invoke/demo.util/echo", null).getResponseCode());
        assertEquals("4", echo(Integer.parseInt(Config.getProperty(ListenerManager.DIAGNOSTIC_PORT_PROPERTY)), "4"));
        // After cacheNodes with false, the listed echo is allowed and any other service of the
        // folder is not.
        PortManager.cacheNodes(key, nodes, false);
        assertTrue(PortManager.isAllowed(key, "demo.util:echo"));
        assertFalse(PortManager.isAllowed(key, "demo.util:other"));
        PortManager.deletePort(key, false);
    }

    @Test
    void listenerPasswordGoesToTheStoreAndComesBack() throws Exception {
        File home = TestServer.start();
        ServerListenerIf port = newPort(TestServer.freePort(), "secret", "s3cret");
        lm().registerListener(port);
        Values saved = listeners(home).getValues(port.getKey());
        // The password never reaches the file: the record keeps a handle made of
        // wm.is.admin.listenMgr. and the port key, and the store gives the password back for it.
        assertNull(saved.get("password"));
        assertEquals("wm.is.admin.listenMgr." + port.getKey(), saved.getString("handle"));
        assertEquals("s3cret", OutboundPasswordManager.retrievePassword(saved.getString("handle")).toString());

        Values all = listeners(home);
        Values legacy = new Values(new Object[][] {{"port", TestServer.freePort()}, {"factoryKey", HTTPListenerFactory.KEY},
                {"key", "legacy"}, {"bindAddress", "127.0.0.1"}, {"password", Base64.getEncoder().encodeToString("old".getBytes(StandardCharsets.UTF_8))}});
        all.put("legacy", legacy);
        new XMLCoder().writeToFile(cnf(home), new Values(new Object[][] {{"listeners", all}}));
        TestServer.stop();
        TestServer.start(home);
        // After the restart both passwords come back in plain form through the listeners'
        // properties, the legacy Base64 one decoded.
        assertEquals("s3cret", lm().getListener(port.getKey()).getProperties().getString("password"));
        assertEquals("old", lm().getListener("legacy").getProperties().getString("password"));
    }

    @Test
    void serverPropertiesAndTheDiagnosticPortLiveInServerCnf() throws Exception {
        File home = homeWithEcho();
        TestServer.start(home);
        String diag = Main.getDiagnosticPort();
        // updateProperty writes the setting into server.cnf; removeProperty takes it out of the
        // file and out of the system properties.
        ListenerManager.updateProperty("watt.test.ports", "on");
        File serverCnf = new File(home, "config/server.cnf");
        assertTrue(Files.readString(serverCnf.toPath()).contains("watt.test.ports=on"));
        ListenerManager.removeProperty("watt.test.ports");
        assertNull(System.getProperty("watt.test.ports"));
        assertFalse(Files.readString(serverCnf.toPath()).contains("watt.test.ports"));

        TestServer.stop();
        TestServer.start(home);
        // After the restart getDiagnosticPort gives null, yet the diagnostic port still serves
        // from its record in listeners.cnf, and exactly two listeners exist.
        assertNull(Main.getDiagnosticPort());
        assertEquals("5", echo(Integer.parseInt(diag), "5"));
        assertEquals(2, lm().listListeners().length);
    }

    @Test
    void regularInternalKeyIsMigratedAndTheUnlicensedPortStaysClosed() throws Exception {
        File home = TestServer.start();
        // The password is stored under the old key's handle before the record is written, so the
        // test can check that it moves.
        OutboundPasswordManager.storePassword("wm.is.admin.listenMgr.old", new WmSecureString("pw"));
        int p = TestServer.freePort();
        Values all = listeners(home);
        // An old-style regular-internal record keyed by "old", with spaces around proxyHost and
        // its own access entry.
        all.put("old", new Values(new Object[][] {{"key", "old"}, {"factoryKey", HTTPListenerFactory.KEY},
                {"listenerType", "regularinternal"}, {"port", p}, {"proxyHost", " gw.example "},
                {"handle", "wm.is.admin.listenMgr.old"}}));
        Values access = new Values(new Object[][] {{"old", new Values(new Object[][] {{"key", "old"}, {"default", "exclude"}})}});
        new XMLCoder().writeToFile(cnf(home), new Values(new Object[][] {{"listeners", all}, {"access", access}}));
        TestServer.stop();
        TestServer.start(home);

        // After the restart the record is re-keyed by the trimmed proxyHost: the record, its
        // handle, the stored password and the access entry all move to the new key.
        String key = ListenerKeyGenerator.getHttpPortKey("HTTP", "gw.example", p);
        Values saved = new XMLCoder().readFromFile(cnf(home));
        assertFalse(saved.getValues("listeners").containsKey("old"));
        assertEquals("wm.is.admin.listenMgr." + key, saved.getValues("listeners").getValues(key).getString("handle"));
        assertEquals("pw", OutboundPasswordManager.retrievePassword("wm.is.admin.listenMgr." + key).toString());
        assertEquals(key, saved.getValues("access").getValues(key).getString("key"));
        ServerListenerIf internal = lm().getListener(key);
        assertTrue(internal instanceof HTTPRegularInternalListener);
        assertEquals("pw", internal.getProperties().getString("password"));
        // The migrated port loads as an HTTPRegularInternalListener with its password, but
        // disabled and with its port closed.
        assertFalse(internal.isEnabled());
        assertTrue(refused(p));
    }

    @Test
    void registrationRefusesEmptyAndDuplicateKeysAndUnboundClashes() throws Exception {
        File home = TestServer.start();
        ServerListenerIf primary = ListenerAdmin.getPrimaryListener();
        String before = Files.readString(cnf(home).toPath());
        // A second port on the primary's number and address clashes with the primary's key; the
        // error names it and the file stays as it was.
        Exception e = assertThrows(Exception.class, () -> lm().registerListener(newPort(primary.getPort(), "again", null)));
        assertTrue(e.getMessage().contains(primary.getKey()));
        assertEquals(before, Files.readString(cnf(home).toPath()));

        int p = TestServer.freePort();
        ServerListenerIf unbound = lm().getFactory(HTTPListenerFactory.KEY).createListener(new Values(new Object[][] {{"port", p}}));
        lm().registerListener(unbound);
        e = assertThrows(Exception.class, () -> lm().registerListener(newPort(p, "bound", null)));
        assertTrue(e.getMessage().contains(unbound.getKey()));
        // A regular-internal port on that number is accepted, its key coming from proxyHost; that
        // makes four with the primary, diagnostic and unbound ports.
        lm().registerListener(lm().getFactory(HTTPListenerFactory.KEY).createListener(new Values(new Object[][] {
                {"port", p}, {"bindAddress", "127.0.0.1"}, {"listenerType", "regularinternal"}, {"proxyHost", "gw"}})));
        assertEquals(4, lm().listListeners().length);

        ListenerFactory noKey = new ListenerFactory() {
            public String getKey() {
                return "";
            }

            public ServerListenerIf createListener(Values props) {
                return null;
            }
        };
        assertThrows(Exception.class, () -> lm().registerFactory(noKey));
    }

    @Test
    void aBootstrappedPortThatCannotRegisterLeavesTheFileAsItWas() throws Exception {
        File home = TestServer.start();
        String before = Files.readString(cnf(home).toPath());
        // bootstrapListener does not throw on the clash and leaves the file unchanged.
        lm().bootstrapListener(newPort(ListenerAdmin.getPrimaryListener().getPort(), "again", "s3cret"));
        assertEquals(before, Files.readString(cnf(home).toPath()));
        ServerListenerIf p = newPort(TestServer.freePort(), "boot", "s3cret");
        lm().bootstrapListener(p);
        // A bootstrapped port that registers is kept as the same instance, and its password still
        // stays out of the file.
        assertSame(p, lm().getListener(p.getKey()));
        assertFalse(Files.readString(cnf(home).toPath()).contains("s3cret"));
    }

    @Test
    void brokenRecordsDoNotStopTheOthersFromLoading() throws Exception {
        File home = homeWithEcho();
        int p = TestServer.freePort();
        // Four records: one with no factoryKey, a diagnostic one with no port, a regular-internal
        // one with no key and a valid one.
        Values all = new Values(new Object[][] {
                {"noFactory", new Values(new Object[][] {{"key", "noFactory"}, {"port", 1}})},
                {"diagNoPort", new Values(new Object[][] {{"key", "d"}, {"listenerType", "Diagnostic"}})},
                {"internalNoKey", new Values(new Object[][] {{"factoryKey", HTTPListenerFactory.KEY}, {"listenerType", "regularinternal"}, {"port", 2}})},
                {"good", new Values(new Object[][] {{"factoryKey", HTTPListenerFactory.KEY}, {"port", p}, {"bindAddress", "127.0.0.1"}})}});
        new XMLCoder().writeToFile(cnf(home), new Values(new Object[][] {{"listeners", all}}));
        TestServer.start(home);
        assertEquals("6", echo(p, "6"));
        // The keyless regular-internal record loads under a key made from HTTP, a null address and
        // port 2.
        assertNotNull(lm().getListener(ListenerKeyGenerator.getHttpPortKey("HTTP", null, 2)));
    }
}
