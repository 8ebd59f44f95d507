package com.wm.app.b2b.server.dispatcher.frameworks;

import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IDispatcherMessageCoder;
import com.wm.util.synch.LatchedSemaphore;

import java.util.Enumeration;

/**
 * A dispatcher: its inbound dispatchers (documents from outside to trigger stores), its output
 * dispatchers (stored documents to the triggers' services) and the latches that signal arrivals.
 */
public interface IDispatcherManager {

    Enumeration getTriggerOutputDispatchers();

    Enumeration getInboundDispatchers();

    /** The latch posted when documents (volatile or guaranteed) arrive in trigger stores. */
    LatchedSemaphore getMessageArrivalLatch(boolean isVolatile);

    IDispatcherMessageCoder getDispatcherMessageCoder();
}
