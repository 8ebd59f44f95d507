/*
 * Checks that a first start writes server.cnf with its keys in sorted order, and that a restart
 * reads back a saved change. It also checks that the SAML resolver URL is built from the host and
 * port in portparams.xml when that file exists.
 */
package com.wm.app.b2b.server;

import com.wm.util.Config;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class ServerConfigurationTest {

    @AfterEach
    void stop() {
        TestServer.stop();
    }

    @Test
    void firstStartWritesSortedDefaultsAndRestartReadsChanges() throws Exception {
        File home = TestServer.start();
        File cnf = new File(home, "config/server.cnf");
        // Comment lines are dropped, and each remaining line is cut at its first '=' to get the
        // key.
        List<String> keys = Files.readAllLines(cnf.toPath()).stream()
                .filter(l -> !l.startsWith("#")).map(l -> l.substring(0, l.indexOf('='))).collect(Collectors.toList());
        assertEquals(keys.stream().sorted().collect(Collectors.toList()), keys);
        java.util.Set<String> expected = new java.util.TreeSet<>(ServerConfiguration.getDefaults(Server.getResources()).keySet());
        // The diagnostic port is added because TestServer hands the first start one, which the
        // server keeps in server.cnf.
        expected.add(ListenerManager.DIAGNOSTIC_PORT_PROPERTY);
        expected.add("watt.server.scheduler.migratedToUTC"); // recorded by the scheduler's start
        assertEquals(expected, new java.util.TreeSet<>(keys));
        // The default stays 5555 even though TestServer writes a free port into this home's
        // server.cnf.
        assertEquals("5555", ServerConfiguration.getDefaults(Server.getResources()).get("watt.server.port"));
        assertEquals("tls", Config.getProperty("watt.net.ssl.client.handshake.minVersion"));
        assertEquals("http://localhost:8585/services/SAML", Config.getProperty("watt.server.auth.samlResolver"));
        assertTrue(new File(home, "logs/server.log").length() > 0);

        Config.setProperty("watt.server.port", "6000");
        // Saving before the stop is what lets the restart on the same home read 6000.
        Server.saveConfiguration();
        TestServer.stop();
        TestServer.start(home);
        assertEquals("6000", Config.getProperty("watt.server.port"));
    }

    @Test
    void samlResolverComesFromPortParams() throws Exception {
        File base = TestServer.newHome();
        File params = new File(base, "install/portparams/portparams.xml");
        params.getParentFile().mkdirs();
        // The params file sits in install/portparams, beside the IS home that the server is
        // started on below.
        Files.writeString(params.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n"
                + "<properties><entry key=\"MwSHost\">mws.example</entry><entry key=\"MwSPort\">9090</entry></properties>");
        TestServer.start(new File(base, "IS"));
        assertEquals("http://mws.example:9090/services/SAML", Config.getProperty("watt.server.auth.samlResolver"));
    }
}
