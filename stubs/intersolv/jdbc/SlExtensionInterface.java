package intersolv.jdbc;

import java.sql.SQLException;

/**
 * Stand-in for the connection extension of the Intersolv JDBC drivers, which are not available
 * here: a connection of such a driver takes the OEM id that unlocks it. No driver of this build
 * implements it, so JDBCOfflineConnectionMgr returns other connections as they are.
 */
public interface SlExtensionInterface {

    void setOemId(String oemId) throws SQLException;
}
