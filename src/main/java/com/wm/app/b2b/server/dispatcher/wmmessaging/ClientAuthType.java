package com.wm.app.b2b.server.dispatcher.wmmessaging;

/**
 * How a connection alias authenticates to the messaging realm.
 */
public enum ClientAuthType {
    BASIC
}
