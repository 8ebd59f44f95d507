package com.wm.app.b2b.server.dispatcher;

/**
 * The throttle of document retrieval: the percentage of their capacity that triggers fill
 * (100: no throttle).
 */
public class InboundBrokerDocStrategy {

    private static final InboundBrokerDocStrategy INSTANCE = new InboundBrokerDocStrategy();

    public static InboundBrokerDocStrategy getInstance() {
        return INSTANCE;
    }

    /** No throttle is set. */
    public int getMax() {
        return 100;
    }
}
