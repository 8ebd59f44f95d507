package com.wm.app.b2b.server.dispatcher;

import com.wm.util.Values;

import java.sql.SQLException;

/**
 * The state of join triggers and their cached documents, by "trigger:activation", in the internal
 * database.
 */
public class JoinDBUtil {

    private static SQLException unavailable() {
        return new SQLException("the internal database is not available");
    }

    public static boolean triggerStateExists(String key) throws SQLException {
        throw unavailable();
    }

    public static Values getTriggerState(String key) throws SQLException {
        throw unavailable();
    }

    public static Values getTriggerDoc(String key) throws SQLException {
        throw unavailable();
    }

    public static void putTriggerState(String key, String msgType, Values state) throws SQLException {
        throw unavailable();
    }

    public static void insertTriggerState(String key, String msgType, Values state) throws SQLException {
        throw unavailable();
    }

    public static boolean addTriggerState(String key, String msgType, Values state) throws SQLException {
        throw unavailable();
    }

    public static void putTriggerDoc(String key, String msgType, Values docs) throws SQLException {
        throw unavailable();
    }

    public static void deleteTriggerDoc(String key) throws SQLException {
        throw unavailable();
    }

    public static void deleteTriggerState(String key) throws SQLException {
        throw unavailable();
    }
}
