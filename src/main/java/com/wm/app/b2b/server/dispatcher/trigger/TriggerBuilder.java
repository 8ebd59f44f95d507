package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerDispatcherStrategy;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerOutputControl;
import com.wm.app.store.MemoryMessageStore;
import com.wm.control.ControlException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Builds what a registered trigger runs with: its store, its subscriptions (the manager's lists of
 * triggers by document type) and its output control.
 */
public class TriggerBuilder {

    private final Trigger trigger;

    public TriggerBuilder(Trigger trigger) {
        this.trigger = trigger;
    }

    /** Gives the trigger a store unless it kept one; documents of a broker need no inbound queue here. */
    public void buildMessageStores(boolean inboundQueuing) {
        if (trigger.getMessageStore() == null) {
            trigger.setMessageStore(new MemoryMessageStore(trigger.getName()));
        }
    }

    /** A transport is needed only for documents of a broker, and this server connects to none. */
    public void buildTransportComponent() throws CommException {
    }

    /** Adds the trigger to the list of each of its document types, once. */
    @SuppressWarnings("unchecked")
    public static void buildDocumentSubscriptions(Trigger t, int managerState, HashMap messageMap) {
        for (String type : t.getDocumentNames()) {
            List<Trigger> list;
            synchronized (messageMap) {
                list = (List<Trigger>) messageMap.computeIfAbsent(type, k -> new ArrayList<Trigger>());
            }
            synchronized (list) {
                if (!list.contains(t)) {
                    list.add(t);
                }
            }
        }
    }

    public void buildControlObjects() throws ControlException {
        TriggerDispatcherStrategy.getInstance().register(trigger.getName(), new TriggerOutputControl(trigger));
    }
}
