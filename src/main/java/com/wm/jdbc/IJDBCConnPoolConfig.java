package com.wm.jdbc;

/**
 * The settings of a connection pool: its driver, database URL and login.
 */
public interface IJDBCConnPoolConfig {

    String getDriverAlias();

    String getURL();

    String getUserid();

    /** The password written in the pool file itself, or null. */
    String getPassword();
}
