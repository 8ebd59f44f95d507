package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerDispatcherStrategy;
import com.wm.app.store.IMessageStore;

import java.util.HashMap;
import java.util.List;

/**
 * Takes down what TriggerBuilder built for a trigger that leaves.
 */
public class TriggerDestroyer {

    private final Trigger trigger;

    public TriggerDestroyer(Trigger trigger) {
        this.trigger = trigger;
    }

    /** Stops running the trigger's documents and closes its store; discard drops them and the store. */
    public void destroyMessageStores(boolean discard) {
        TriggerDispatcherStrategy.getInstance().remove(trigger.getName());
        IMessageStore store = (IMessageStore) trigger.getMessageStore();
        if (store != null) {
            store.close(discard);
            if (discard) {
                trigger.setMessageStore(null);
            }
        }
    }

    /** Removes the trigger from the lists of every document type. */
    public void destroyTransportComponent(boolean discard, HashMap messageMap) {
        synchronized (messageMap) {
            for (Object list : messageMap.values()) {
                synchronized (list) {
                    ((List<?>) list).remove(trigger);
                }
            }
        }
    }

    /** The history of processed documents belongs to triggers of the messaging realm; a local trigger keeps none. */
    public void destroyMessageHistory(boolean discard) {
    }
}
