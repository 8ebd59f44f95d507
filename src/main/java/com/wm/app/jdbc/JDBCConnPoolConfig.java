package com.wm.app.jdbc;

import com.wm.jdbc.IJDBCConnPoolConfig;

/**
 * A connection pool as config/jdbc/pool/&lt;alias&gt;.xml holds it (the record JDBCOfflineConfig
 * writes): dbURL, userid, pswdHandle (the password store's handle of its password), driverAlias
 * and maxConns.
 */
public class JDBCConnPoolConfig extends JDBCBasicData implements IJDBCConnPoolConfig {

    /** offline: read by a tool without a running server; the file reads the same either way. */
    public JDBCConnPoolConfig(boolean offline) {
    }

    public String getDriverAlias() {
        return getString("driverAlias");
    }

    public String getURL() {
        return getString("dbURL");
    }

    public String getUserid() {
        return getString("userid");
    }

    public String getPassword() {
        return getString("password");
    }

    public String getPasswordHandle() {
        return getString("pswdHandle");
    }

    /** How many connections the pool opens at most (10 when not given). */
    public int getMaxConns() {
        String max = getString("maxConns");
        return max == null ? 10 : Integer.parseInt(max.trim());
    }
}
