/*
 * Stand-in for the messaging realm client library (com.pcbsys.nirvana.client): the members the
 * server calls, working on an in-JVM realm (InJvmRealm) found by its realm name.
 */
package com.pcbsys.nirvana.client;

import java.util.Map;

/**
 * An event: its properties (what selectors see) and its data. One made to be published has no
 * channel yet; one received from a durable is acknowledged, or rolled back to be delivered again.
 * Every channel keeps its events until they are acknowledged, so events are persistent.
 */
public class nConsumeEvent {

    final Map<String, Object> properties;
    final byte[] data;
    private final InJvmRealm.Entry entry;
    private final InJvmRealm.Durable durable;
    private final nSession session;

    public nConsumeEvent(Map<String, Object> properties, byte[] data) {
        this.properties = properties;
        this.data = data;
        this.entry = null;
        this.durable = null;
        this.session = null;
    }

    nConsumeEvent(InJvmRealm.Entry entry, InJvmRealm.Durable durable, nSession session) {
        this.properties = entry.properties;
        this.data = entry.data;
        this.entry = entry;
        this.durable = durable;
        this.session = session;
    }

    public long getEventID() {
        return entry == null ? -1 : entry.id;
    }

    public String getChannelName() {
        return durable == null ? null : "/" + durable.channel.name;
    }

    public boolean isPersistant() {
        return true;
    }

    public nEventHeader getHeader() {
        return new nEventHeader(entry == null ? 0 : entry.redeliveries);
    }

    public byte[] getEventData() {
        return data;
    }

    /** Tells the realm the event was handled; it is not delivered again. */
    public void ack(boolean sync, boolean all) throws Exception {
        synchronized (received().connectedRealm()) {
            durable.inFlight.remove(entry);
        }
    }

    /** Hands the event back: it is delivered again first, its delivery count one higher. */
    public void rollback(boolean sync, boolean all) throws Exception {
        InJvmRealm realm = received().connectedRealm();
        synchronized (realm) {
            if (durable.inFlight.remove(entry) != null) {
                entry.redeliveries++;
                durable.pending.addFirst(entry);
                realm.notifyAll();
            }
        }
    }

    private nSession received() throws nIllegalArgumentException {
        if (session == null) {
            throw new nIllegalArgumentException("the event was not received from a channel");
        }
        return session;
    }
}
