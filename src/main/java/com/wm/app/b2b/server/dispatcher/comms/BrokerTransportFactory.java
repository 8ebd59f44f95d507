package com.wm.app.b2b.server.dispatcher.comms;

import com.wm.lang.ns.NSName;

/**
 * The transports to a broker: one per broker client.
 */
public abstract class BrokerTransportFactory extends TransportFactory {

    public abstract Object getDefaultTransport();

    /** The broker client id of a trigger. */
    public abstract String resolveTriggerName(NSName trigger);

    public abstract Object getTransport(String clientId);
}
