/*
 * Checks the asset publisher configuration on a test server. Settings are written to a cnf file
 * under the package's config folder, while the library password goes to the outbound password
 * store, and the file keeps only its handle. After a restart a new instance must read the same
 * identifier and settings back. A configuration built from a given file takes its identifier, and
 * a file that can't be read yields defaults.
 */
package com.zallador.is.metadata.util;

import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.TestServer;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataXMLCoder;
import com.zallador.net.NetUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

class APConfigurationTest {

    @AfterEach
    void stop() {
        TestServer.stop();
    }

    @Test
    void settingsAndSecuredPasswordPersist() throws Exception {
        File home = TestServer.start();
        APConfiguration config = APConfiguration.getInstance();
        File cnf = new File(home, "packages/WmAssetPublisher/config/assetpublisher.cnf");
        // Starting the server already creates the config file.
        assertTrue(cnf.exists());
        String id = config.getIdentifier();
        assertNotNull(id);

        config.setLibraryURL("http://library.example/reg");
        config.setLibraryUsername("publisher");
        // Returns true when the password was stored under its handle.
        assertTrue(config.setLibraryPassword("s3cret"));
        config.write();
        String text = Files.readString(cnf.toPath());
        assertFalse(text.contains("s3cret"));
        // The file holds the password's handle in place of the password.
        assertTrue(text.contains("wm.is.admin.ap.library_password"));
        assertEquals("s3cret", OutboundPasswordManager.retrievePassword("wm.is.admin.ap.library_password").toString());

        TestServer.stop();
        TestServer.start(home);
        // A fresh instance after the restart reads the file and the stored password again.
        APConfiguration again = new APConfiguration();
        assertEquals(id, again.getIdentifier());
        assertEquals("http://library.example/reg", again.getLibraryURL());
        assertEquals("publisher", again.getLibraryUsername());
        assertEquals("s3cret", again.getLibraryPassword());
        // the build runs the tests with IS_CSAF_ENABLED=false
        assertFalse(APConfiguration.isCSAFEnabled());
    }

    @Test
    void aFileAsInitDataWritesItKeepsItsIdentifierAndAnUnreadableOneGetsDefaults() throws Exception {
        File home = TestServer.start();
        File cnf = new File(home, "ap.cnf");
        // The file names this machine's address and this server's root directory, with identifier
        // id-1 that the configuration built from it must keep.
        new IDataXMLCoder().writeToFile(cnf, IDataFactory.create(new Object[][] {
                {APConfiguration.IS_HOST, NetUtil.getUniqueIPAddress().getHostAddress()},
                {APConfiguration.IS_HOSTNAME, "host1"}, {APConfiguration.IS_IDENTIFIER, "id-1"},
                {APConfiguration.IS_DIRECTORY, Server.getResources().getRootDir().getAbsolutePath()}}));
        assertEquals("id-1", new APConfiguration(cnf).getIdentifier());

        File bad = new File(home, "bad.cnf");
        Files.writeString(bad.toPath(), "not a config");
        // A file that is not a configuration still gives a generated identifier and an empty
        // library URL.
        APConfiguration config = new APConfiguration(bad);
        assertNotNull(config.getIdentifier());
        assertEquals("", config.getLibraryURL());
    }
}
