package com.wm.app.b2b.server.dispatcher.comms;

/**
 * Makes the transports that bring documents to triggers.
 */
public abstract class TransportFactory {
}
