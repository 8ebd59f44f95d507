package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.dispatcher.exceptions.OutOfStorageException;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.app.store.IMessageStore;
import com.wm.control.ControlException;
import com.wm.util.Config;

/**
 * Admits documents to a trigger's store as far as its capacity (docsPrefetchMax; 0 = no limit)
 * allows.
 */
public class ControlledDeliverToTriggers {

    /** Whether a local delivery is refused as a whole when a trigger's store is full. */
    public static final boolean REJECT_LOCAL_OOS = Config.getBooleanProperty(false, "watt.server.publish.local.rejectOOS");

    private static final ControlledDeliverToTriggers INSTANCE = new ControlledDeliverToTriggers();

    public static ControlledDeliverToTriggers getInstance() {
        return INSTANCE;
    }

    /** Refuses when the trigger's store has no room for count more documents. */
    public void prepareToDeliver(Trigger t, int count) throws OutOfStorageException, ControlException {
        IMessageStore store = (IMessageStore) t.getMessageStore();
        int max = t.getMaxDocsPrefetch();
        if (store != null && max > 0 && store.size() + count > max) {
            throw new OutOfStorageException(DispatchExceptionBundle.class, DispatchExceptionBundle.TRIGGER_STORE_FULL, "",
                    t.getName());
        }
    }
}
