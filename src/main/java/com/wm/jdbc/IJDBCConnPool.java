package com.wm.jdbc;

import com.wm.app.jdbc.JDBCConnection;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A pool of connections to one database.
 */
public interface IJDBCConnPool {

    /** The statement the pool runs to check an idle connection before it hands it out again. */
    void setTestConnStatement(String sql);

    /** The database vendor: 0 Derby, 1 Oracle, 2 SQL Server, 3 DB2, 4 Sybase, -1 another. */
    int getDBVendor();

    /** A connection of the pool, waiting at most that many milliseconds for one to be free. */
    JDBCConnection getConnection(int waitMillis) throws SQLException;

    /** Gives a connection back to the pool. */
    void releaseConnection(Connection conn);

    /** Closes a connection and takes it out of the pool. */
    void removeConnection(Connection conn) throws SQLException;
}
