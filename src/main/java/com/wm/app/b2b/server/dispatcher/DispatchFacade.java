package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.dispatcher.um.producer.ClientSideQueueFactory;
import com.wm.app.b2b.server.dispatcher.wmmessaging.RuntimeConfiguration;

/**
 * The dispatcher's shared objects: the runtime configuration of the messaging connection aliases
 * and the factory of the client side queues of outbound documents.
 */
public class DispatchFacade {

    private static final RuntimeConfiguration RUNTIME = new RuntimeConfiguration();

    public static RuntimeConfiguration getRuntimeConfiguration() {
        return RUNTIME;
    }

    public static RuntimeConfiguration getRuntimeConfigurationIfNotNull() {
        return RUNTIME;
    }

    /** The factory of client side queues of outbound realm documents: none is set up. */
    public static ClientSideQueueFactory getClientSideQueueFactory() {
        return null;
    }
}
