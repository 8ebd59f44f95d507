/*
 * Keeps join-trigger state and cached join documents as binary-encoded Values, one row per
 * JOINKEY, in two tables of the internal database. Reads borrow a pooled connection, and writes go
 * through JDBCConnectionManager.updateInternal. put updates first and inserts only when no row
 * changed, while insertTriggerState inserts outright. deleteTrigger clears every activation key of
 * a trigger with a LIKE prefix match.
 */
package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.jdbc.IJDBCConnPool;
import com.wm.util.Values;
import com.wm.util.coder.IDataBinCoder;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;

/**
 * The state of join triggers and their cached documents, by "trigger:activation", in the tables
 * IS_JOIN_TRIGGER_STATE and IS_JOIN_MESSAGE_CACHE of the internal database (ISInternal): one row
 * per key, the Values in binary form.
 */
public class JoinDBUtil {

    private static final String STATE = "IS_JOIN_TRIGGER_STATE";
    private static final String DOCS = "IS_JOIN_MESSAGE_CACHE";

    public static boolean triggerStateExists(String key) throws SQLException {
        // True when read finds a row for the key.
        return read(STATE, key) != null;
    }

    public static Values getTriggerState(String key) throws SQLException {
        return read(STATE, key);
    }

    public static Values getTriggerDoc(String key) throws SQLException {
        return read(DOCS, key);
    }

    public static void putTriggerState(String key, String msgType, Values state) throws SQLException {
        put(STATE, key, state);
    }

    /** Adds the state; it fails when the key has one. */
    public static void insertTriggerState(String key, String msgType, Values state) throws SQLException {
        // The parameters follow the column list, DATA first and then JOINKEY. A key that already
        // has a row makes the insert fail, and addTriggerState relies on that.
        JDBCConnectionManager.updateInternal("INSERT INTO " + STATE + " (DATA, JOINKEY) VALUES (?, ?)", encode(state), key);
    }

    /** Adds the state unless the key has one; true when it added it. */
    public static boolean addTriggerState(String key, String msgType, Values state) throws SQLException {
        try {
            insertTriggerState(key, msgType, state);
            return true;
        } catch (SQLIntegrityConstraintViolationException e) {
            return false;
        }
    }

    public static void putTriggerDoc(String key, String msgType, Values docs) throws SQLException {
        put(DOCS, key, docs);
    }

    public static void deleteTriggerDoc(String key) throws SQLException {
        JDBCConnectionManager.updateInternal("DELETE FROM " + DOCS + " WHERE JOINKEY = ?", key);
    }

    public static void deleteTriggerState(String key) throws SQLException {
        JDBCConnectionManager.updateInternal("DELETE FROM " + STATE + " WHERE JOINKEY = ?", key);
    }

    /** Drops the states and documents of every activation of the trigger. */
    static void deleteTrigger(String trigger) throws SQLException {
        // "!" is escaped first so the "!" added before "%" and "_" is not doubled again. For
        // example, "a_b" becomes "a!_b:%", which matches only keys starting with "a_b:".
        String prefix = trigger.replace("!", "!!").replace("%", "!%").replace("_", "!_") + ":%";
        JDBCConnectionManager.updateInternal("DELETE FROM " + STATE + " WHERE JOINKEY LIKE ? ESCAPE '!'", prefix);
        // The two deletes are separate statements, so the documents can remain if this one fails
        // after the first succeeded.
        JDBCConnectionManager.updateInternal("DELETE FROM " + DOCS + " WHERE JOINKEY LIKE ? ESCAPE '!'", prefix);
    }

    private static void put(String table, String key, Values v) throws SQLException {
        byte[] data = encode(v);
        // A zero update count means the key has no row yet, so the same bytes are inserted
        // instead.
        if (JDBCConnectionManager.updateInternal("UPDATE " + table + " SET DATA = ? WHERE JOINKEY = ?", data, key) == 0) {
            JDBCConnectionManager.updateInternal("INSERT INTO " + table + " (DATA, JOINKEY) VALUES (?, ?)", data, key);
        }
    }

    private static Values read(String table, String key) throws SQLException {
        IJDBCConnPool pool = JDBCConnectionManager.getInternalPool();
        Connection c = pool.getConnection(30000);
        try (PreparedStatement ps = c.prepareStatement("SELECT DATA FROM " + table + " WHERE JOINKEY = ?")) {
            // The SELECT runs in auto-commit mode, whatever setting the pooled connection arrived
            // with.
            c.setAutoCommit(true);
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first row is read, matching the one-row-per-key layout.
                return rs.next() ? Values.use(new IDataBinCoder().decodeFromBytes(rs.getBytes(1))) : null;
            }
        } catch (IOException e) {
            // A decode failure surfaces as an SQLException, the same type as the database errors.
            throw new SQLException(e);
        } finally {
            // The connection goes back to the pool on every path, including a failed decode.
            pool.releaseConnection(c);
        }
    }

    private static byte[] encode(Values v) throws SQLException {
        try {
            return new IDataBinCoder().encodeToBytes(v);
        } catch (IOException e) {
            // Encoding failures are wrapped so callers handle only SQLException.
            throw new SQLException(e);
        }
    }
}
