/*
 * Stand-in for the messaging realm client library (com.pcbsys.nirvana.client): the members the
 * server calls, working on an in-JVM realm (InJvmRealm) found by its realm name.
 */
package com.pcbsys.nirvana.client;

/**
 * The header of a received event: how often it was delivered before, and where to reply (events
 * here carry no reply channel).
 */
public class nEventHeader {

    private final int deliveryCount;

    nEventHeader(int deliveryCount) {
        this.deliveryCount = deliveryCount;
    }

    public String getReplyToName() {
        return null;
    }

    /** How often the event was delivered before this delivery (0 the first time). */
    public int getDeliveryCount() {
        return deliveryCount;
    }
}
