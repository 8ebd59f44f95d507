package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.dispatcher.trigger.TriggerManager;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerDispatcherStrategy;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerOutputControl;
import com.wm.app.store.IMessageStore;
import com.wm.app.store.TSException;
import com.wm.msg.IMessage;

/**
 * Puts delivered documents into the stores of their triggers, and closes the stores at shut down.
 */
public class PersistenceManager {

    /**
     * Puts the document into every store, or into none when one of them is missing (a trigger
     * that failed to register) or closed; then wakes the output dispatchers.
     */
    public static void persistToTriggerStores(String msgId, long seqno, IMessage msg, IMessageStore[] stores,
            boolean isVolatile) throws Exception {
        for (IMessageStore store : stores) {
            if (store == null || store.isClosed()) {
                throw new TSException("a trigger store is missing or closed");
            }
        }
        for (IMessageStore store : stores) {
            store.put(msg);
        }
        TriggerManager.postAllLatches();
    }

    /** Closes the stores of the registered triggers; they keep their documents. */
    public static void shutDownTriggerStores() {
        for (TriggerOutputControl toc : TriggerDispatcherStrategy.getInstance().getControls()) {
            IMessageStore store = (IMessageStore) toc.getTrigger().getMessageStore();
            if (store != null) {
                store.close(false);
            }
        }
    }
}
