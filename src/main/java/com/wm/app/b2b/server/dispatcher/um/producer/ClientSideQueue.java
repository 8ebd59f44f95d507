package com.wm.app.b2b.server.dispatcher.um.producer;

/**
 * The queue of documents published to the messaging realm while it cannot be reached.
 */
public interface ClientSideQueue {

    long getMessageCount();

    /** Starts sending the queued documents. */
    void startTask();
}
