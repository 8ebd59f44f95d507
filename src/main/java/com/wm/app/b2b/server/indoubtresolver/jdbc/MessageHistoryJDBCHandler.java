package com.wm.app.b2b.server.indoubtresolver.jdbc;

import com.wm.app.b2b.server.indoubtresolver.exceptions.InDoubtException;

import java.sql.SQLException;

/**
 * The message history of triggers fed by the messaging realm, in the internal database. Declared
 * for the realm, which this server does not reach yet.
 */
public class MessageHistoryJDBCHandler {

    private static final MessageHistoryJDBCHandler INSTANCE = new MessageHistoryJDBCHandler();

    public static MessageHistoryJDBCHandler getInstance(String poolAlias) {
        return INSTANCE;
    }

    public void deleteUUID(String triggerUniqueId, String msgId) throws SQLException, InDoubtException {
        throw new UnsupportedOperationException("the realm's message history is not kept yet");
    }
}
