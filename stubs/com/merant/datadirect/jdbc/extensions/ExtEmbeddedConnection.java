package com.merant.datadirect.jdbc.extensions;

import java.sql.SQLException;

/**
 * Stand-in for the connection extension of the DataDirect JDBC drivers, which are not available
 * here: a connection of such a driver is unlocked with the OEM key. No driver of this build
 * implements it, so JDBCOfflineConnectionMgr returns other connections as they are.
 */
public interface ExtEmbeddedConnection {

    boolean unlock(String key) throws SQLException;
}
