package com.wm.app.b2b.server;

import com.wm.app.b2b.server.jdbc.JDBCOfflineConfig;
import com.wm.app.b2b.server.jdbc.JDBCOfflineConfigData;
import com.wm.app.b2b.server.jdbc.JDBCOfflineConnectionMgr;
import com.wm.app.b2b.server.scheduler.ScheduleDB;
import com.wm.app.jdbc.JDBCConnPoolConfig;
import com.wm.app.jdbc.JDBCConnection;
import com.wm.data.IDataFactory;
import com.wm.jdbc.IJDBCConnPool;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * The server's JDBC pools: each functional alias of config/jdbc/function is bound to a pool of
 * config/jdbc/pool, which names a driver of config/jdbc/driver (the files JDBCOfflineConfig reads
 * and writes). A first start writes the server's functions and drivers and binds ISInternal, the
 * server's own database, to embedded Derby under db/; each start creates its missing tables from
 * the SQL in sql/&lt;TABLE&gt;.sql of the class path.
 */
public class JDBCConnectionManager {

    static final String INTERNAL = "ISInternal";

    /** The server's functional aliases. */
    static final String[] FUNCTIONS = {"ISCoreAudit", "ProcessEngine", "ProcessAudit", "DocumentHistory", INTERNAL, "Xref"};

    /** The server's drivers: alias and class. The index is the vendor code of a pool using it. */
    static final String[][] DRIVERS = {
            {"Embedded Database Driver", "org.apache.derby.jdbc.EmbeddedDriver"},
            {"DataDirect Connect JDBC Oracle Driver", "com.wm.dd.jdbc.oracle.OracleDriver"},
            {"DataDirect Connect JDBC SQL Server Driver", "com.wm.dd.jdbc.sqlserver.SQLServerDriver"},
            {"DataDirect Connect JDBC DB2 Driver", "com.wm.dd.jdbc.db2.DB2Driver"},
            {"DataDirect Connect JDBC Sybase Driver", "com.wm.dd.jdbc.sybase.SybaseDriver"},
    };

    /** The tables of the ISInternal database. */
    static final String[] TABLES = {"IS_USER_TASKS", "IS_OAUTH_SCOPE", "IS_JOIN_TRIGGER_STATE", "IS_JOIN_MESSAGE_CACHE",
            "IS_MESSAGE_HISTORY"};

    private static final Map<String, Pool> POOLS = new HashMap<>();

    /** Readies the configuration of the home and the tables of ISInternal. */
    static synchronized void init(Resources res) throws Exception {
        System.setProperty(JDBCOfflineConnectionMgr.DERBY_HOME_PROP, res.getDBDir().getPath());
        File jdbc = new File(res.getConfigDir(), "jdbc");
        boolean first = !new File(jdbc, "function/" + INTERNAL + ".xml").exists();
        for (String fn : FUNCTIONS) {
            write(new File(jdbc, "function/" + fn + ".xml"), new Object[][] {{"alias", fn}, {"connPoolAlias", null}});
        }
        for (String[] driver : DRIVERS) {
            write(new File(jdbc, "driver/" + driver[0] + ".xml"), new Object[][] {{"alias", driver[0]}, {"driverClass", driver[1]}});
        }
        if (first) {
            JDBCOfflineConfig.saveConfiguration(res.getRootDir().getPath(), new ArrayList<>(Arrays.asList(INTERNAL)),
                    DRIVERS[0][1], JDBCOfflineConnectionMgr.EMBEDDED_URL, null, null, null);
        }
        JDBCOfflineConfig.init(res.getRootDir(), true);
        createTables();
    }

    private static void write(File file, Object[][] data) throws IOException {
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            new IDataXMLCoder().writeToFile(file, IDataFactory.create(data));
        }
    }

    private static void createTables() throws Exception {
        IJDBCConnPool pool = getConnPool(INTERNAL);
        Connection conn = pool.getConnection(30000);
        try (Statement s = conn.createStatement()) {
            for (String table : TABLES) {
                if (!ScheduleDB.tableExists(table, conn)) {
                    try (InputStream in = JDBCConnectionManager.class.getResourceAsStream("/sql/" + table + ".sql")) {
                        for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                            if (!sql.isBlank()) {
                                s.execute(sql);
                            }
                        }
                    }
                }
            }
        } finally {
            pool.releaseConnection(conn);
        }
    }

    /** The pool of the functional alias, or null when the alias is bound to none. */
    public static synchronized IJDBCConnPool getConnPool(String functionalAlias) throws Exception {
        JDBCOfflineConfigData cfg = JDBCOfflineConfig.getJDBCConfiguration(functionalAlias);
        if (cfg == null) {
            return null;
        }
        String alias = cfg.getJDBCFunctionConfig().getConnPoolAlias();
        Pool pool = POOLS.get(alias);
        if (pool == null) {
            pool = new Pool(cfg, ((JDBCConnPoolConfig) cfg.getJDBCPoolConfig()).getMaxConns());
            POOLS.put(alias, pool);
        }
        return pool;
    }

    /** The pool of the internal database. */
    public static IJDBCConnPool getInternalPool() throws SQLException {
        IJDBCConnPool pool;
        try {
            pool = getConnPool("ISInternal");
        } catch (Exception e) {
            throw new SQLException(e);
        }
        if (pool == null) {
            throw new SQLException("the internal database ISInternal has no pool");
        }
        return pool;
    }

    /** Runs an update on the internal database with the values as its parameters; the rows changed. */
    public static int updateInternal(String sql, Object... args) throws SQLException {
        IJDBCConnPool pool = getInternalPool();
        Connection c = pool.getConnection(30000);
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            c.setAutoCommit(true);
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            return ps.executeUpdate();
        } finally {
            pool.releaseConnection(c);
        }
    }

    /** Closes the pools, and stops embedded Derby when a pool used it. */
    static synchronized void shutdown() {
        boolean derby = false;
        for (Pool pool : POOLS.values()) {
            pool.close();
            derby |= pool.getDBVendor() == 0;
        }
        POOLS.clear();
        if (derby) {
            try {
                DriverManager.getConnection("jdbc:derby:;shutdown=true");
            } catch (SQLException e) {
                if (!"XJ015".equals(e.getSQLState())) {
                    Server.logError(e);
                }
            }
        }
    }

    /**
     * A pool of at most max connections to the database of a pool file. An idle connection is
     * checked with the test statement before it is handed out again; one given back with work
     * still open is rolled back.
     */
    static final class Pool implements IJDBCConnPool {

        private final JDBCOfflineConfigData cfg;
        private final int max;
        private final Deque<JDBCConnection> idle = new ArrayDeque<>();
        private int open;
        private boolean driverLoaded;
        private String testStatement;

        Pool(JDBCOfflineConfigData cfg, int max) {
            this.cfg = cfg;
            this.max = Math.max(1, max);
        }

        public synchronized void setTestConnStatement(String sql) {
            testStatement = sql;
        }

        public int getDBVendor() {
            for (int i = 0; i < DRIVERS.length; i++) {
                if (DRIVERS[i][1].equals(cfg.getDriverName())) {
                    return i;
                }
            }
            return -1;
        }

        public synchronized JDBCConnection getConnection(int waitMillis) throws SQLException {
            long end = System.currentTimeMillis() + waitMillis;
            while (true) {
                JDBCConnection conn = idle.poll();
                if (conn != null) {
                    if (usable(conn)) {
                        return conn;
                    }
                    discard(conn);
                } else if (open < max) {
                    JDBCConnection c = new JDBCConnection(connect());
                    open++;
                    return c;
                } else {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) {
                        throw new SQLException("no free connection in the pool of " + cfg.getURL() + " after " + waitMillis + " ms");
                    }
                    try {
                        wait(left);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new SQLException("interrupted while waiting for a connection", e);
                    }
                }
            }
        }

        private Connection connect() throws SQLException {
            if (!driverLoaded) {
                try {
                    // a new instance also boots embedded Derby again after a shutdown
                    Class.forName(cfg.getDriverName()).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException | RuntimeException e) {
                    throw new SQLException("cannot load the JDBC driver " + cfg.getDriverName(), e);
                }
                driverLoaded = true;
            }
            return DriverManager.getConnection(cfg.getURL(), cfg.getUser(), cfg.getPassword());
        }

        private boolean usable(JDBCConnection conn) {
            try {
                if (conn.isClosed()) {
                    return false;
                }
                if (testStatement != null) {
                    try (Statement s = conn.createStatement()) {
                        s.execute(testStatement);
                    }
                    if (conn.isDirty()) {
                        conn.rollback();
                    }
                }
                return true;
            } catch (SQLException e) {
                return false;
            }
        }

        public synchronized void releaseConnection(Connection conn) {
            JDBCConnection c = (JDBCConnection) conn;
            try {
                if (c.isClosed()) {
                    open--;
                } else {
                    if (c.isDirty()) {
                        c.rollback();
                    }
                    idle.push(c);
                }
            } catch (SQLException e) {
                discard(c);
            }
            notifyAll();
        }

        public synchronized void removeConnection(Connection conn) throws SQLException {
            open--;
            notifyAll();
            conn.close();
        }

        private void discard(Connection conn) {
            open--;
            try {
                conn.close();
            } catch (SQLException e) {
                // it is gone all the same
            }
        }

        synchronized void close() {
            while (!idle.isEmpty()) {
                discard(idle.pop());
            }
        }
    }
}
