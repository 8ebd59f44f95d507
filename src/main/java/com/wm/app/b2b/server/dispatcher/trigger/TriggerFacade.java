/*
 * Two kinds of trigger are served: when isUMTrigger is true, calls go to the trigger's own
 * suspend, resume and queue-size methods; otherwise they go to its ProcessingState and store. Each
 * setter applies the running change first, then, unless temporary, the persisted and in-memory
 * settings. Every setter ends by posting all latches so the output dispatchers check again at
 * once.
 */
package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.store.IMessageStore;

/**
 * Suspends and resumes a trigger's retrieval and processing. A temporary change holds only while
 * the server runs; otherwise the trigger's setting changes too, and with persist its node.ndf.
 */
public class TriggerFacade {

    private final Trigger trigger;

    /**
     * A missing default manager and an unknown name both end in ServiceException, so trigger is
     * never null after this constructor.
     */
    public TriggerFacade(String name) throws ServiceException {
        TriggerManager tm = TriggerManager.getDefault();
        trigger = tm == null ? null : tm.getTrigger(name);
        if (trigger == null) {
            throw new ServiceException("no trigger " + name);
        }
    }

    public TriggerFacade(Trigger trigger) {
        this.trigger = trigger;
    }

    public String getTriggerName() {
        return trigger.getName();
    }

    public boolean isBrokerLocalTrigger() {
        return trigger.isBrokerLocalTrigger();
    }

    /**
     * The running state, which can differ from the trigger's setting after a temporary change;
     * ProcessingState falls back to that setting until one is made.
     */
    public boolean isRetrievalSuspendedTemp() {
        return trigger.isUMTrigger() ? trigger.isUMTriggerRetrievalSuspended()
                : trigger.getProcessingState().isRetrievalSuspended();
    }

    public boolean isProcessingSuspendedTemp() {
        return trigger.isUMTrigger() ? trigger.isUMTriggerProcessingSuspended()
                : trigger.getProcessingState().isProcessingSuspended();
    }

    /**
     * In this form a lasting change is also persisted, and a temporary one is not.
     */
    public void setRetrievalSuspended(boolean suspend, boolean temporary) throws Exception {
        setRetrievalSuspended(suspend, temporary, !temporary);
    }

    public void setRetrievalSuspended(boolean suspend, boolean temporary, boolean persist) throws Exception {
        if (!trigger.isUMTrigger()) {
            trigger.getProcessingState().setRetrievalSuspended(suspend);
        } else if (suspend) {
            trigger.suspendUMTriggerRetrieval();
        } else {
            trigger.resumeUMTriggerRetrieval();
        }
        // persist counts only for a lasting change; for example (true, false, false) changes the
        // in-memory setting but not node.ndf, and (true, true, true) changes neither.
        if (!temporary && persist) {
            trigger.persistRetrievalSuspended(suspend);
        }
        if (!temporary) {
            trigger.setRetrievalSuspended(suspend);
        }
        // Wakes the output loop so a resume takes effect without waiting for the next document to
        // arrive.
        TriggerManager.postAllLatches();
    }

    public void setProcessingSuspended(boolean suspend, boolean temporary) throws Exception {
        setProcessingSuspended(suspend, temporary, !temporary);
    }

    /**
     * Same order of steps and same flags as setRetrievalSuspended.
     */
    public void setProcessingSuspended(boolean suspend, boolean temporary, boolean persist) throws Exception {
        if (!trigger.isUMTrigger()) {
            trigger.getProcessingState().setProcessingSuspended(suspend);
        } else if (suspend) {
            trigger.suspendUMTriggerProcessing();
        } else {
            trigger.resumeUMTriggerProcessing();
        }
        if (!temporary && persist) {
            trigger.persistProcessingSuspended(suspend);
        }
        if (!temporary) {
            trigger.setProcessingSuspended(suspend);
        }
        TriggerManager.postAllLatches();
    }

    public RunTimeStatus getTriggerRunTimeStatus() {
        return new RunTimeStatus();
    }

    /** How many documents the trigger holds that it has not yet run. */
    public class RunTimeStatus {

        /**
         * Otherwise the store's current size, with a trigger that has no store counting as 0.
         */
        public int getVolatileQueueCount() {
            if (trigger.isUMTrigger()) {
                return trigger.getUMTriggerQueueSize();
            }
            IMessageStore store = (IMessageStore) trigger.getMessageStore();
            return store == null ? 0 : store.size();
        }
    }
}
