/*
 * Stand-in for the messaging realm client library (com.pcbsys.nirvana.client): the members the
 * server calls, working on an in-JVM realm (InJvmRealm) found by its realm name.
 */
package com.pcbsys.nirvana.client;

import org.apache.activemq.artemis.selector.filter.BooleanExpression;
import org.apache.activemq.artemis.selector.filter.FilterException;
import org.apache.activemq.artemis.selector.impl.SelectorParser;

import java.util.HashMap;

/**
 * A channel of the realm as a session sees it: its durables, its subscribers, and publishing to it.
 * Selectors are JMS message selectors over the events' properties.
 */
public class nChannel {

    private final nSession session;
    private final InJvmRealm.Channel channel;

    nChannel(nSession session, InJvmRealm.Channel channel) {
        this.session = session;
        this.channel = channel;
    }

    public String getName() {
        return channel.name;
    }

    public nChannelAttributes getChannelAttributes() {
        return channel.attributes;
    }

    /** Whether the session has a subscriber on the channel. */
    public boolean isSubscribed() {
        InJvmRealm realm;
        try {
            realm = session.connectedRealm();
        } catch (nSessionNotConnectedException e) {
            return false;
        }
        synchronized (realm) {
            return realm.subscriptions.stream().anyMatch(s -> s.session == session && s.durable.channel == channel);
        }
    }

    /** Hands the durable's events that pass the selector (null or empty: all) to the listener. */
    public void addSubscriber(nEventListener listener, nNamedObject named, String selector, boolean autoAck)
            throws nBaseClientException {
        BooleanExpression expression = null;
        if (selector != null && !selector.trim().isEmpty()) {
            try {
                expression = SelectorParser.parse(selector);
            } catch (FilterException e) {
                throw new nIllegalArgumentException("selector " + selector + ": " + e.getMessage());
            }
        }
        InJvmRealm realm = session.connectedRealm();
        InJvmRealm.Subscription s;
        synchronized (realm) {
            InJvmRealm.Durable durable = durable(realm, named.getName());
            if (durable != named) {
                throw new nNameDoesNotExistException("no durable " + named.getName() + " on " + channel.name);
            }
            s = realm.new Subscription(session, listener, durable, expression);
            realm.subscriptions.add(s);
        }
        Thread t = new Thread(s, "realm delivery " + channel.name);
        t.setDaemon(true);
        t.start();
    }

    public void removeSubscriber(nEventListener listener) throws nBaseClientException {
        InJvmRealm realm = session.connectedRealm();
        synchronized (realm) {
            realm.unsubscribe(s -> s.session == session && s.listener == listener && s.durable.channel == channel);
        }
    }

    public nNamedObject getNamedObject(String name) throws nBaseClientException {
        InJvmRealm realm = session.connectedRealm();
        synchronized (realm) {
            InJvmRealm.Durable durable = durable(realm, name);
            if (durable == null) {
                throw new nNameDoesNotExistException("no durable " + name + " on " + channel.name);
            }
            return durable;
        }
    }

    /** The durable of that name, made when it is missing. */
    public nNamedObject createSharedNamedObject(String name, boolean persistent, boolean clusterWide, long startEid)
            throws nBaseClientException {
        InJvmRealm realm = session.connectedRealm();
        synchronized (realm) {
            durable(realm, name);
            return channel.durables.computeIfAbsent(name, n -> new InJvmRealm.Durable(n, channel));
        }
    }

    public void delNamedObject(String name) throws nBaseClientException {
        InJvmRealm realm = session.connectedRealm();
        synchronized (realm) {
            InJvmRealm.Durable durable = durable(realm, name);
            if (durable == null) {
                throw new nNameDoesNotExistException("no durable " + name + " on " + channel.name);
            }
            channel.durables.remove(name);
            realm.unsubscribe(s -> s.durable == durable);
        }
    }

    /** Publishes the event: each durable of the channel keeps a copy of it. */
    public void publish(nConsumeEvent event) throws nBaseClientException {
        InJvmRealm realm = session.connectedRealm();
        synchronized (realm) {
            durable(realm, null);
            long id = ++channel.lastId;
            for (InJvmRealm.Durable d : channel.durables.values()) {
                d.pending.add(new InJvmRealm.Entry(id, new HashMap<>(event.properties), event.data));
            }
            realm.notifyAll();
        }
    }

    /** The channel's durable of that name, or null; the channel must still be on the realm. */
    private InJvmRealm.Durable durable(InJvmRealm realm, String name) throws nChannelNotFoundException {
        if (realm.channels.get(channel.name) != channel) {
            throw new nChannelNotFoundException("channel " + channel.name + " was deleted");
        }
        return name == null ? null : channel.durables.get(name);
    }
}
