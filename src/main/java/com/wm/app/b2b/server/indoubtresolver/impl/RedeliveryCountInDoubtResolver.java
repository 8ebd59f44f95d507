package com.wm.app.b2b.server.indoubtresolver.impl;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.dispatcher.um.trigger.UMMessage;
import com.wm.app.b2b.server.indoubtresolver.exceptions.InDoubtException;
import com.wm.app.b2b.server.indoubtresolver.jdbc.MessageHistoryJDBCHandler;
import com.wm.util.JournalLogger;

import java.sql.SQLException;
import java.util.HashMap;

/**
 * Decides by its delivery count whether a document of the messaging realm is to be processed: a
 * first delivery is new. A redelivered one is a duplicate when the trigger's message history
 * (MSG_HIST "Y") shows it processed, and new when it does not; without a history it is in doubt,
 * and not processed.
 */
public class RedeliveryCountInDoubtResolver {

    private static final RedeliveryCountInDoubtResolver INSTANCE = new RedeliveryCountInDoubtResolver();

    public static RedeliveryCountInDoubtResolver getInstance() {
        return INSTANCE;
    }

    /**
     * Whether to process the document; conditions hold TRIG_NAME (the trigger's unique id),
     * TRIG_DISP_NAME, RED_COUNT ("0" or ">0") and MSG_HIST. A failure of the history is an
     * ISRuntimeException that wraps the SQLException.
     */
    public boolean resolveDocument(UMMessage msg, HashMap<String, Object> conditions) {
        if ("0".equals(conditions.get("RED_COUNT"))) {
            return true;
        }
        if (!"Y".equals(conditions.get("MSG_HIST"))) {
            JournalLogger.logWarning(9998, 153, conditions.get("TRIG_DISP_NAME"), "document " + msg.getMsgID()
                    + " was delivered again and is in doubt: it is not processed");
            return false;
        }
        try {
            if (MessageHistoryJDBCHandler.getInstance(null).isProcessed((String) conditions.get("TRIG_NAME"), msg.getMsgID())) {
                JournalLogger.logInfo(9998, 153, conditions.get("TRIG_DISP_NAME"), "document " + msg.getMsgID()
                        + " was processed before: it is not processed again");
                return false;
            }
            return true;
        } catch (SQLException e) {
            throw new ISRuntimeException(e);
        }
    }

    /** Records in the message history that the trigger (TRIG_NAME) processed the document, until EXP_TIME. */
    public void markComplete(UMMessage msg, HashMap<String, String> information) throws InDoubtException {
        try {
            MessageHistoryJDBCHandler.getInstance(null).insertUUID(information.get("TRIG_NAME"), msg.getMsgID(),
                    Long.parseLong(information.get("EXP_TIME")));
        } catch (SQLException e) {
            throw new InDoubtException(e.toString());
        }
    }
}
