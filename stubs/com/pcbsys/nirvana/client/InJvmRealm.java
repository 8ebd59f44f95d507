/*
 * Stand-in for the messaging realm server that the realm client library (com.pcbsys.nirvana.client)
 * connects to: an in-JVM realm keyed by its realm name. Tests start it, take it down and bring it
 * back, and set its users; sessions, channels and durables of the client library keep their state
 * here.
 */
package com.pcbsys.nirvana.client;

import com.pcbsys.nirvana.nAdminAPI.nACL;
import org.apache.activemq.artemis.api.core.SimpleString;
import org.apache.activemq.artemis.selector.filter.BooleanExpression;
import org.apache.activemq.artemis.selector.filter.FilterException;
import org.apache.activemq.artemis.selector.filter.Filterable;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A realm in this JVM: its channels with their durables and events, its sessions and its users
 * (none: anyone may connect). All its state is guarded by the realm object itself. A realm that is
 * taken down drops its sessions, which then try to reconnect every {@link #RETRY_MILLIS} ms.
 */
public class InJvmRealm {

    /** How long sessions wait between tries to reach a realm. */
    static final long RETRY_MILLIS = 100;

    private static final Map<String, InJvmRealm> REALMS = new ConcurrentHashMap<>();

    final Map<String, Channel> channels = new HashMap<>();
    final List<nSession> sessions = new ArrayList<>();
    final List<Subscription> subscriptions = new ArrayList<>();
    private final Map<String, String> users = new HashMap<>();
    private boolean up;

    /** Starts the realm of that name, or brings it back with the state it had. */
    public static InJvmRealm start(String rname) {
        InJvmRealm realm = REALMS.computeIfAbsent(rname, n -> new InJvmRealm());
        synchronized (realm) {
            realm.up = true;
            realm.notifyAll();
        }
        return realm;
    }

    /** The realm of that name, or null. */
    static InJvmRealm get(String rname) {
        return rname == null ? null : REALMS.get(rname);
    }

    /** The realm of that name for its administration, once it lets the user in. */
    public static InJvmRealm admin(String rname, String user, String password) throws nBaseClientException {
        InJvmRealm realm = get(rname);
        if (realm == null) {
            throw new nRealmUnreachableException("realm " + rname + " is not reachable");
        }
        realm.admit(user, password);
        return realm;
    }

    /**
     * Creates a channel with the attributes and ACL (kept, not enforced); nChannelAlreadyExistsException
     * when one has the name.
     */
    public synchronized void createChannel(nChannelAttributes attributes, nACL acl) throws nBaseClientException {
        if (!up) {
            throw new nRealmUnreachableException("realm is not reachable");
        }
        String name = channelName(attributes.getFullName());
        if (channels.containsKey(name)) {
            throw new nChannelAlreadyExistsException("channel " + name + " exists");
        }
        channels.put(name, new Channel(name, attributes, acl));
    }

    /** The ACL the channel of that name was created with, or null. */
    public synchronized nACL getACL(String channel) {
        Channel c = channels.get(channelName(channel));
        return c == null ? null : c.acl;
    }

    /** Takes the realm down: its sessions are dropped and start reconnecting. */
    public void stop() {
        List<nSession> dropped = new ArrayList<>();
        synchronized (this) {
            up = false;
            for (nSession s : sessions) {
                if (s.connected) {
                    dropped.add(s);
                }
            }
            notifyAll();
        }
        for (nSession s : dropped) {
            s.drop();
        }
    }

    /** Adds a user; once the realm has users, a session must give one of them and its password. */
    public synchronized void setUser(String user, String password) {
        users.put(user, password);
    }

    synchronized boolean isUp() {
        return up;
    }

    /** Checks that the realm runs and lets the user in. */
    synchronized void admit(String user, String password) throws nRealmUnreachableException, nSecurityException {
        if (!up) {
            throw new nRealmUnreachableException("realm is not reachable");
        }
        if (!users.isEmpty() && (user == null || !Objects.equals(users.get(user), password))) {
            throw new nSecurityException("user " + user + " is not allowed on the realm");
        }
    }

    /** Puts back the events the session received and did not acknowledge, as redelivered. */
    void requeue(nSession session) {
        for (Channel c : channels.values()) {
            for (Durable d : c.durables.values()) {
                List<Entry> back = new ArrayList<>();
                d.inFlight.entrySet().removeIf(e -> e.getValue() == session && back.add(e.getKey()));
                back.sort((a, b) -> Long.compare(b.id, a.id));
                for (Entry e : back) {
                    e.redeliveries++;
                    d.pending.addFirst(e);
                }
            }
        }
    }

    /** Ends the subscriptions that pass the test. */
    void unsubscribe(java.util.function.Predicate<Subscription> which) {
        for (Subscription s : subscriptions) {
            if (which.test(s)) {
                s.active = false;
            }
        }
        subscriptions.removeIf(s -> !s.active);
        notifyAll();
    }

    static String channelName(String name) {
        return name != null && name.startsWith("/") ? name.substring(1) : name;
    }

    /** A channel: its settings and ACL, the number of its last event and its durables by name. */
    static final class Channel {
        final String name;
        final nChannelAttributes attributes;
        final Map<String, Durable> durables = new LinkedHashMap<>();
        final nACL acl;
        long lastId;

        Channel(String name, nChannelAttributes attributes, nACL acl) {
            this.name = name;
            this.attributes = attributes;
            this.acl = acl;
        }
    }

    /** A durable (shared named object) of a channel: the events it has not yet handed out, and those handed out and not acknowledged. */
    static final class Durable implements nNamedObject {
        final String name;
        final Channel channel;
        final Deque<Entry> pending = new ArrayDeque<>();
        final Map<Entry, nSession> inFlight = new IdentityHashMap<>();

        Durable(String name, Channel channel) {
            this.name = name;
            this.channel = channel;
        }

        public String getName() {
            return name;
        }
    }

    /** An event as a durable keeps it: how often it was handed out again. */
    static final class Entry implements Filterable {
        final long id;
        final Map<String, Object> properties;
        final byte[] data;
        int redeliveries;

        Entry(long id, Map<String, Object> properties, byte[] data) {
            this.id = id;
            this.properties = properties;
            this.data = data;
        }

        public <T> T getBodyAs(Class<T> type) {
            return null;
        }

        public Object getProperty(SimpleString name) {
            return properties.get(name.toString());
        }

        public Object getLocalConnectionId() {
            return null;
        }
    }

    /**
     * A listener of a session on a durable: its own thread hands the durable's events that pass the
     * selector to the listener, one at a time, while the session is connected.
     */
    final class Subscription implements Runnable {
        final nSession session;
        final nEventListener listener;
        final Durable durable;
        final BooleanExpression selector;
        volatile boolean active = true;

        Subscription(nSession session, nEventListener listener, Durable durable, BooleanExpression selector) {
            this.session = session;
            this.listener = listener;
            this.durable = durable;
            this.selector = selector;
        }

        public void run() {
            InJvmRealm realm = InJvmRealm.this;
            while (true) {
                Entry e;
                synchronized (realm) {
                    while (active && (!up || !session.connected || durable.pending.isEmpty())) {
                        try {
                            realm.wait();
                        } catch (InterruptedException x) {
                            return;
                        }
                    }
                    if (!active) {
                        return;
                    }
                    e = durable.pending.poll();
                    try {
                        if (selector != null && !selector.matches(e)) {
                            continue; // not for this durable
                        }
                    } catch (FilterException x) {
                        continue;
                    }
                    durable.inFlight.put(e, session);
                }
                listener.go(new nConsumeEvent(e, durable, session));
            }
        }
    }
}
