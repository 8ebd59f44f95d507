package com.wm.app.b2b.server.indoubtresolver.impl;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.dispatcher.um.trigger.UMMessage;
import com.wm.app.b2b.server.indoubtresolver.exceptions.InDoubtException;
import com.wm.app.b2b.server.indoubtresolver.jdbc.MessageHistoryJDBCHandler;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;

import java.sql.SQLException;
import java.util.HashMap;

/**
 * Decides by its delivery count whether a document of the messaging realm is to be processed: a
 * first delivery is new. A redelivered one is a duplicate when the trigger's message history
 * (MSG_HIST "Y") shows it processed, and new when it does not; without a history the trigger's
 * document resolver service (RES_SVC "Y", R_S_NAME) tells its status, else it is in doubt. Only a
 * new document is processed.
 */
public class RedeliveryCountInDoubtResolver {

    private static final RedeliveryCountInDoubtResolver INSTANCE = new RedeliveryCountInDoubtResolver();

    public static RedeliveryCountInDoubtResolver getInstance() {
        return INSTANCE;
    }

    /**
     * Whether to process the document; conditions hold TRIG_NAME (the trigger's unique id),
     * TRIG_DISP_NAME, RED_COUNT ("0" or ">0"), MSG_HIST, RES_SVC and R_S_NAME. The resolver service
     * runs on the calling thread, as its user, with the document as document, and answers status
     * NEW, DUPLICATE or IN_DOUBT. A failure of the history or of the service is an
     * ISRuntimeException that wraps it.
     */
    public boolean resolveDocument(UMMessage msg, HashMap<String, Object> conditions) {
        if ("0".equals(conditions.get("RED_COUNT"))) {
            return true;
        }
        String status = "IN_DOUBT";
        try {
            if ("Y".equals(conditions.get("MSG_HIST"))) {
                status = MessageHistoryJDBCHandler.getInstance(null).isProcessed((String) conditions.get("TRIG_NAME"), msg.getMsgID())
                        ? "DUPLICATE" : "NEW";
            } else if ("Y".equals(conditions.get("RES_SVC"))) {
                IData out = InvokeManager.getDefault().invoke(NSName.create((String) conditions.get("R_S_NAME")),
                        IDataFactory.create(new Object[][] {{"document", msg.getIData()}}));
                status = IDataUtil.getString(out.getCursor(), "status");
            }
        } catch (SQLException | ServiceException e) {
            throw new ISRuntimeException(e);
        }
        if ("DUPLICATE".equals(status)) {
            JournalLogger.logInfo(9998, 153, conditions.get("TRIG_DISP_NAME"), "document " + msg.getMsgID()
                    + " was processed before: it is not processed again");
        } else if (!"NEW".equals(status)) {
            JournalLogger.logWarning(9998, 153, conditions.get("TRIG_DISP_NAME"), "document " + msg.getMsgID()
                    + " was delivered again and is in doubt: it is not processed");
        }
        return "NEW".equals(status);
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
