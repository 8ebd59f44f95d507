/*
 * A mutable holder with no checks: every field starts null, each setter overwrites its field, and
 * each getter returns the last value stored.
 */
package com.wm.app.b2b.server.jdbc;

import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.jdbc.IJDBCFunctionConfig;

/**
 * A functional alias resolved to its pool and driver: the three configurations and the driver
 * class, URL, user and password to connect with.
 */
public class JDBCOfflineConfigData {

    /**
     * The three configuration objects of the alias, kept as given; getJDBCPoolConfig and
     * setJDBCPoolConfig read and write poolConfig.
     */
    private IJDBCFunctionConfig functionConfig;
    private IJDBCConnPoolConfig poolConfig;
    private IJDBCDriverConfig driverConfig;
    /**
     * Connection details kept as plain strings beside the configurations; nothing here derives
     * them from driverConfig or poolConfig, so a caller sets them separately and must keep them
     * consistent with those objects.
     */
    private String driverName;
    private String url;
    private String user;
    private String password;

    public IJDBCFunctionConfig getJDBCFunctionConfig() {
        return functionConfig;
    }

    public void setJDBCFunctionConfig(IJDBCFunctionConfig functionConfig) {
        this.functionConfig = functionConfig;
    }

    public IJDBCConnPoolConfig getJDBCPoolConfig() {
        return poolConfig;
    }

    public void setJDBCPoolConfig(IJDBCConnPoolConfig poolConfig) {
        this.poolConfig = poolConfig;
    }

    public IJDBCDriverConfig getJDBCDriverConfig() {
        return driverConfig;
    }

    public void setJDBCDriverConfig(IJDBCDriverConfig driverConfig) {
        this.driverConfig = driverConfig;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getURL() {
        return url;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
