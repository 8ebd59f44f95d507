package com.wm.app.b2b.server.indoubtresolver.jdbc;

import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.indoubtresolver.exceptions.InDoubtException;
import com.wm.jdbc.IJDBCConnPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The message history of triggers fed by the messaging realm: the table IS_MESSAGE_HISTORY of the
 * internal database (ISInternal), one row per trigger (its unique id) and id of a message it
 * processed, kept until the row expires.
 */
public class MessageHistoryJDBCHandler {

    private static final MessageHistoryJDBCHandler INSTANCE = new MessageHistoryJDBCHandler();

    /** The handler; the history is in the internal database whatever pool alias is given. */
    public static MessageHistoryJDBCHandler getInstance(String poolAlias) {
        return INSTANCE;
    }

    /** Whether the trigger processed the message and its row has not expired. */
    public boolean isProcessed(String triggerUniqueId, String msgId) throws SQLException {
        IJDBCConnPool pool = JDBCConnectionManager.getInternalPool();
        Connection c = pool.getConnection(30000);
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT 1 FROM IS_MESSAGE_HISTORY WHERE TRIGGERID = ? AND UUID = ? AND EXPIRES > ?")) {
            c.setAutoCommit(true);
            ps.setString(1, triggerUniqueId);
            ps.setString(2, msgId);
            ps.setLong(3, System.currentTimeMillis());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } finally {
            pool.releaseConnection(c);
        }
    }

    /** Records that the trigger processed the message, until expires (ms); drops expired rows. */
    public void insertUUID(String triggerUniqueId, String msgId, long expires) throws SQLException {
        JDBCConnectionManager.updateInternal("DELETE FROM IS_MESSAGE_HISTORY WHERE EXPIRES <= ? OR (TRIGGERID = ? AND UUID = ?)",
                System.currentTimeMillis(), triggerUniqueId, msgId);
        JDBCConnectionManager.updateInternal("INSERT INTO IS_MESSAGE_HISTORY (TRIGGERID, UUID, EXPIRES) VALUES (?, ?, ?)", triggerUniqueId, msgId, expires);
    }

    public void deleteUUID(String triggerUniqueId, String msgId) throws SQLException, InDoubtException {
        JDBCConnectionManager.updateInternal("DELETE FROM IS_MESSAGE_HISTORY WHERE TRIGGERID = ? AND UUID = ?", triggerUniqueId, msgId);
    }
}
