package com.wm.app.b2b.server.dispatcher.frameworks;

import com.wm.app.b2b.server.dispatcher.BrokerEventCoder;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IDispatcherMessageCoder;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.TriggerOutputDispatcher;
import com.wm.util.synch.LatchedSemaphore;

import java.util.Collections;
import java.util.Enumeration;

/**
 * The server's one dispatcher, "local": documents delivered inside the server go to the trigger
 * stores and its output dispatcher runs them. It has no inbound dispatcher, and one latch serves
 * volatile and guaranteed arrivals alike, since both kinds wait in the same stores.
 */
public class DispatcherManager implements IDispatcherManager {

    public static final String LOCAL = "local";

    private static final DispatcherManager INSTANCE = new DispatcherManager();

    private final LatchedSemaphore arrival = new LatchedSemaphore(false);
    private final TriggerOutputDispatcher output = new TriggerOutputDispatcher(arrival);

    public static Enumeration list() {
        return Collections.enumeration(Collections.singletonList(INSTANCE));
    }

    /** The dispatcher of that name, or null. */
    public static IDispatcherManager getDispatcherManager(String name) {
        return LOCAL.equals(name) ? INSTANCE : null;
    }

    public Enumeration getTriggerOutputDispatchers() {
        return Collections.enumeration(Collections.singletonList(output));
    }

    public Enumeration getInboundDispatchers() {
        return Collections.emptyEnumeration();
    }

    public LatchedSemaphore getMessageArrivalLatch(boolean isVolatile) {
        return arrival;
    }

    public IDispatcherMessageCoder getDispatcherMessageCoder() {
        return BrokerEventCoder::decodeToIData;
    }
}
