package com.wm.jdbc;

/**
 * The settings of a JDBC driver: its class.
 */
public interface IJDBCDriverConfig {

    String getDriverClass();
}
