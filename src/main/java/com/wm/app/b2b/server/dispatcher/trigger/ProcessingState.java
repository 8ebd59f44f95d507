package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.store.IMessageStore;

/**
 * The running state of a trigger: its store, whether documents are delivered to it and run, and
 * whether retrieval and processing are suspended (until set here, as its node says).
 */
public class ProcessingState {

    private final Trigger trigger;
    Object messageStore;
    private volatile boolean deliveryEnabled;
    private volatile boolean executeEnabled;
    private volatile Boolean retrievalSuspended;
    private volatile Boolean processingSuspended;
    private TriggerBatchACK batchAck;

    public ProcessingState(Trigger trigger) {
        this.trigger = trigger;
    }

    public boolean isDeliveryEnabled() {
        return deliveryEnabled;
    }

    public void setDeliveryEnabled(boolean b) {
        deliveryEnabled = b;
    }

    public boolean isExecuteEnabled() {
        return executeEnabled;
    }

    public void setExecuteEnabled(boolean b) {
        executeEnabled = b;
    }

    public boolean isRetrievalSuspended() {
        Boolean b = retrievalSuspended;
        return b != null ? b : trigger.isRetrievalSuspended();
    }

    public void setRetrievalSuspended(boolean b) {
        retrievalSuspended = b;
    }

    public boolean isProcessingSuspended() {
        Boolean b = processingSuspended;
        return b != null ? b : trigger.isProcessingSuspended();
    }

    public void setProcessingSuspended(boolean b) {
        processingSuspended = b;
    }

    /** The acknowledgement of documents in batches to their transport. */
    public void setTriggerBatchACK(TriggerBatchACK ack) {
        batchAck = ack;
    }

    /** Opens the trigger's store to documents once the manager has started; opening twice is harmless. */
    public void startMessageStores(int managerState) throws CommException {
        if (managerState == TriggerManager.STARTED && messageStore != null) {
            ((IMessageStore) messageStore).open();
        }
    }
}
