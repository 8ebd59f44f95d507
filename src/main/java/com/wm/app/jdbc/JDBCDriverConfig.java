package com.wm.app.jdbc;

import com.wm.jdbc.IJDBCDriverConfig;

/**
 * A driver as config/jdbc/driver/&lt;alias&gt;.xml holds it: "alias" and "driverClass".
 */
public class JDBCDriverConfig extends JDBCBasicData implements IJDBCDriverConfig {

    public String getDriverClass() {
        return getString("driverClass");
    }
}
