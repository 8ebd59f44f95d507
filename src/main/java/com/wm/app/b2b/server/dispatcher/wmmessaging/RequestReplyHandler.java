package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;

/**
 * Receives the replies to requests an alias sends on the messaging realm. Declared for the realm,
 * which this server does not reach yet.
 */
public class RequestReplyHandler {

    private final UMConnectionAlias alias;

    public RequestReplyHandler(UMConnectionAlias alias) {
        this.alias = alias;
    }

    public void startListener() throws MessagingSubsystemException {
        throw new UnsupportedOperationException("realm replies are not received yet");
    }

    public void stopListener() {
    }
}
