/*
 * Checks the offline JDBC tools, which read and change a server's database settings while no
 * server runs. serverHome starts a server on a new home, adds one IS_USER_TASKS row through the
 * ISInternal pool and stops it, leaving config/jdbc files and an embedded Derby database behind.
 * JDBCOfflineConfig and JDBCOfflineConnectionMgr are both set up through static init calls, so the
 * tests call init again whenever they need another mode or a fresh read of the files.
 */
package com.wm.app.b2b.server.jdbc;

import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.TestServer;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class JDBCOfflineTest {

    /**
     * Driver class used when saving a pool and when comparing the reloaded configuration.
     */
    static final String ORACLE = "com.wm.dd.jdbc.oracle.OracleDriver";

    /** A home that a server started and stopped, with one row in IS_USER_TASKS. */
    static File serverHome() throws Exception {
        File home = TestServer.start();
        try {
            // A pooled connection, closed by hand once the row is in.
            Connection c = JDBCConnectionManager.getConnPool("ISInternal").getConnection(1000);
            try (PreparedStatement s = c.prepareStatement("INSERT INTO IS_USER_TASKS (UUID, NEXTRUN) VALUES (?, ?)")) {
                s.setString(1, "t1");
                // NEXTRUN is set to the epoch; only the UUID t1 is read back later.
                s.setTimestamp(2, new java.sql.Timestamp(0));
                s.executeUpdate();
            }
            c.close();
        } finally {
            // Runs even when the insert fails, so no server is left up when the offline tools open
            // the home.
            TestServer.stop();
        }
        return home;
    }

    /**
     * Reinitialises the offline configuration for home and loads every function before returning
     * fn, so calling it again rereads files written in between.
     */
    static JDBCOfflineConfigData load(File home, String fn) throws Exception {
        JDBCOfflineConfig.init(home, false);
        JDBCOfflineConfig.loadAllJDBCFunctions();
        return JDBCOfflineConfig.getJDBCConfiguration(fn);
    }

    @Test
    void offlineConfigReadsAndWritesTheFilesOfAServer() throws Exception {
        File home = serverHome();
        load(home, "ISInternal");
        // A stopped server's ISInternal uses the embedded URL and Derby's EmbeddedDriver through
        // the Embedded Database Pool; Xref has no function configuration yet.
        assertEquals(JDBCOfflineConnectionMgr.EMBEDDED_URL, JDBCOfflineConfig.getUrl("ISInternal"));
        assertEquals("org.apache.derby.jdbc.EmbeddedDriver", JDBCOfflineConfig.getDriverClassName("ISInternal"));
        assertEquals("Embedded Database Pool", JDBCOfflineConfig.getFunctionConfig("ISInternal").getConnPoolAlias());
        assertNull(JDBCOfflineConfig.getFunctionConfig("Xref"));

        // Points Xref and ISCoreAudit at a new pool, Oracle_Pool. The pool file holds only a
        // password handle, and the password itself goes to the outbound password store under that
        // handle.
        JDBCOfflineConfig.saveConfiguration(home.getPath(), new ArrayList<>(List.of("Xref", "ISCoreAudit")), ORACLE,
                "jdbc:wm:oracle://db:1521", "scott", "tiger", null);
        String pool = Files.readString(new File(home, "config/jdbc/pool/Oracle_Pool.xml").toPath());
        assertTrue(pool.contains("<value name=\"pswdHandle\">wm.is.admin.jdbc.Oracle_Pool</value>"));
        assertFalse(pool.contains("tiger"));
        assertEquals("tiger", OutboundPasswordManager.retrievePassword("wm.is.admin.jdbc.Oracle_Pool").toString());
        // Reloading Xref returns the driver, URL, user and the password read back through its
        // handle.
        JDBCOfflineConfigData xref = load(home, "Xref");
        assertEquals(List.of(ORACLE, "jdbc:wm:oracle://db:1521", "scott", "tiger"),
                List.of(xref.getDriverName(), xref.getURL(), xref.getUser(), xref.getPassword()));
        assertEquals("Oracle_Pool", JDBCOfflineConfig.getFunctionConfig("ISCoreAudit").getConnPoolAlias());

        // Saving is refused for a driver class it does not accept, and likewise for an unknown
        // function name.
        assertThrows(IllegalArgumentException.class, () -> JDBCOfflineConfig.saveConfiguration(home.getPath(),
                new ArrayList<>(List.of("Xref")), "org.example.Driver", "jdbc:x", null, null, null));
        assertThrows(IllegalArgumentException.class, () -> JDBCOfflineConfig.saveConfiguration(home.getPath(),
                new ArrayList<>(List.of("NoSuchFunction")), ORACLE, "jdbc:x", null, null, null));
        // After this init, a function whose settings are incomplete and a function with no file
        // fail with different messages; the second names the missing file.
        JDBCOfflineConfig.init(home, true);
        assertTrue(assertThrows(Exception.class, () -> JDBCOfflineConfig.getJDBCConfiguration("ProcessEngine"))
                .getMessage().contains("not configured properly"));
        assertTrue(assertThrows(Exception.class, () -> JDBCOfflineConfig.getJDBCConfiguration("Nothing"))
                .getMessage().contains("Nothing.xml does not exist"));
    }

    @Test
    void offlineConnectionsOpenTheDatabaseOfAStoppedServerConvertDbPropertiesAndPrompt() throws Exception {
        File home = serverHome();
        // An empty reader, so any prompt made through it finds no input.
        BufferedReader none = new BufferedReader(new StringReader(""));
        try {
            JDBCOfflineConnectionMgr.init(home.getPath(), true, none);
            assertEquals(0, JDBCOfflineConnectionMgr.getConnectionMgr("ISInternal").getDBVendor());
            Connection embedded = JDBCOfflineConnectionMgr.getConnectionMgr("ISInternal").getConnection();
            ResultSet rs = embedded.createStatement().executeQuery("SELECT UUID FROM IS_USER_TASKS");
            assertTrue(rs.next());
            assertEquals("t1", rs.getString(1));

            // not embedded: a manager connects by its own pool
            JDBCOfflineConnectionMgr.init(home.getPath(), false, none);
            Connection own = JDBCOfflineConnectionMgr.getConnectionMgr("ISInternal").getConnection();
            // Non-embedded mode opens a new connection rather than handing back the embedded one.
            assertNotSame(embedded, own);
            own.close();
        } finally {
            // A full Derby shutdown always ends in an SQLException; XJ015 is the state for a
            // successful one, so any other state fails the test.
            try {
                DriverManager.getConnection("jdbc:derby:;shutdown=true");
            } catch (SQLException e) {
                assertEquals("XJ015", e.getSQLState());
            }
        }

        // The password prompt reads System.in, while the reader supplies the other answers in
        // turn, ending with the URL and the user.
        InputStream stdin = System.in;
        System.setIn(new ByteArrayInputStream("secret\n".getBytes()));
        try {
            JDBCOfflineConnectionMgr.init(home.getPath(), false,
                    new BufferedReader(new StringReader("Q\nD\njdbc:wm:db2://db:50000\nbob\n")));
            JDBCOfflineConnectionMgr xrefMgr = JDBCOfflineConnectionMgr.getConnectionMgr("Xref");
            assertEquals(3, xrefMgr.getDBVendor());
            // The manager's text form must not reveal the password typed at the prompt.
            assertFalse(xrefMgr.toString().contains("secret"), xrefMgr.toString());
        } finally {
            System.setIn(stdin);
        }
        // The answers given at the prompts were saved, so reloading Xref returns them with the
        // driver class chosen for that URL.
        JDBCOfflineConfigData xref = load(home, "Xref");
        assertEquals(List.of("com.wm.dd.jdbc.db2.DB2Driver", "jdbc:wm:db2://db:50000", "bob", "secret"),
                List.of(xref.getDriverName(), xref.getURL(), xref.getUser(), xref.getPassword()));
        assertThrows(Exception.class, () -> JDBCOfflineConnectionMgr.getConnectionMgr("ProcessEngine", false));

        // init converts a config/db.properties file: the file is removed, and its alias, type, URL
        // and credentials become the pool of every listed function, ProcessEngine included.
        File dbProperties = new File(home, "config/db.properties");
        Files.writeString(dbProperties.toPath(), "db.alias=Orders_Pool\ndb.type=oracle\ndb.url=jdbc:wm:oracle://db:1521\n"
                + "db.username=scott\ndb.password=tiger\n");
        JDBCOfflineConnectionMgr.init(home.getPath(), false, none);
        assertFalse(dbProperties.exists());
        assertEquals(1, JDBCOfflineConnectionMgr.getConnectionMgr("ProcessEngine").getDBVendor());
        for (String fn : new String[] {"ISCoreAudit", "ProcessEngine", "ProcessAudit", "DocumentHistory", "ISInternal", "Xref"}) {
            assertEquals("Orders_Pool", JDBCOfflineConfig.getFunctionConfig(fn).getConnPoolAlias(), fn);
        }
        assertEquals("tiger", JDBCOfflineConfig.getPassword("ISInternal"));
    }
}
