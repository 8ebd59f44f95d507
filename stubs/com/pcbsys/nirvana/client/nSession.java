/*
 * Stand-in for the messaging realm client library (com.pcbsys.nirvana.client): the members the
 * server calls, working on an in-JVM realm (InJvmRealm) found by its realm name.
 */
package com.pcbsys.nirvana.client;

/**
 * A session with a realm. When its realm goes down, its reconnect handler is told and asked
 * whether to go on trying; the session reconnects when the realm is back, else it closes.
 */
public class nSession {

    private final nSessionAttributes attributes;
    private final nReconnectHandler handler;
    private final String user;
    private final String password;
    private volatile InJvmRealm realm;
    /** Guarded by the realm. */
    boolean connected;
    private volatile boolean closed;

    nSession(nSessionAttributes attributes, nReconnectHandler handler, String user, String password) {
        this.attributes = attributes;
        this.handler = handler;
        this.user = user;
        this.password = password;
    }

    public void init() throws nSecurityException, nRealmUnreachableException, nSessionNotConnectedException,
            nSessionAlreadyInitialisedException {
        init(false);
    }

    /** Connects, trying again as often as the attributes' initial retry count says. */
    public void init(boolean wait) throws nSecurityException, nRealmUnreachableException,
            nSessionNotConnectedException, nSessionAlreadyInitialisedException {
        if (realm != null) {
            throw new nSessionAlreadyInitialisedException("session is already initialised");
        }
        for (long tries = attributes.getInitialRetryCount(); ; tries--) {
            InJvmRealm r = InJvmRealm.get(attributes.getRname());
            if (r != null && r.isUp()) {
                synchronized (r) {
                    r.admit(user, password);
                    if (closed) {
                        throw new nSessionNotConnectedException("session is closed");
                    }
                    realm = r;
                    connected = true;
                    r.sessions.add(this);
                    return;
                }
            }
            if (tries <= 0) {
                throw new nRealmUnreachableException("realm " + attributes.getRname() + " is not reachable");
            }
            pause();
        }
    }

    public boolean isConnected() {
        InJvmRealm r = realm;
        if (r == null) {
            return false;
        }
        synchronized (r) {
            return connected;
        }
    }

    /** Closes the session: its subscriptions end and what it did not acknowledge is delivered again. */
    public void close() {
        closed = true;
        InJvmRealm r = realm;
        if (r != null) {
            synchronized (r) {
                connected = false;
                r.unsubscribe(s -> s.session == this);
                r.requeue(this);
                r.sessions.remove(this);
            }
        }
    }

    public String getId() {
        return realm == null ? null : attributes.getRname() + "#" + Integer.toHexString(System.identityHashCode(this));
    }

    public void addAsyncExceptionListener(nAsyncExceptionListener listener) {
    }

    public void setAdditionalPrincipals(String[] principals) {
    }

    public void enableThreading(int threads) {
    }

    public nChannel findChannel(nChannelAttributes attributes) throws nChannelNotFoundException,
            nSessionPausedException, nUnknownRemoteRealmException, nSecurityException, nSessionNotConnectedException,
            nIllegalArgumentException, nUnexpectedResponseException, nRequestTimedOutException, nIllegalChannelMode {
        synchronized (connectedRealm()) {
            InJvmRealm.Channel c = realm.channels.get(InJvmRealm.channelName(attributes.getFullName()));
            if (c == null) {
                throw new nChannelNotFoundException("no channel " + attributes.getFullName());
            }
            return new nChannel(this, c);
        }
    }

    public void deleteChannel(nChannelAttributes attributes) throws nChannelNotFoundException, nSecurityException,
            nSessionNotConnectedException {
        synchronized (connectedRealm()) {
            InJvmRealm.Channel c = realm.channels.remove(InJvmRealm.channelName(attributes.getFullName()));
            if (c == null) {
                throw new nChannelNotFoundException("no channel " + attributes.getFullName());
            }
            realm.unsubscribe(s -> s.durable.channel == c);
        }
    }

    /** The realm, once the session is connected to it and it runs. */
    InJvmRealm connectedRealm() throws nSessionNotConnectedException {
        if (!isConnected() || !realm.isUp()) {
            throw new nSessionNotConnectedException("session is not connected");
        }
        return realm;
    }

    /**
     * Drops the session of a realm taken down, on the thread that takes it down: the handler is
     * told before the session is seen as not connected, so that no one sees a dropped session
     * that is not yet reconnecting. With a handler, it then reconnects on a thread of its own.
     */
    void drop() {
        if (closed) {
            return;
        }
        if (handler != null) {
            handler.disconnected(this);
        }
        synchronized (realm) {
            connected = false;
            realm.requeue(this);
        }
        if (handler == null) {
            close();
            return;
        }
        Thread t = new Thread(this::reconnect, "realm reconnect");
        t.setDaemon(true);
        t.start();
    }

    /** Runs on a thread of its own after the realm dropped the session. */
    private void reconnect() {
        while (!closed) {
            if (!handler.tryAgain(this)) {
                close();
                return;
            }
            pause();
            synchronized (realm) {
                if (closed) {
                    return;
                }
                try {
                    realm.admit(user, password);
                } catch (nBaseClientException e) {
                    continue;
                }
                connected = true;
                realm.notifyAll();
            }
            handler.reconnected(this);
            return;
        }
    }

    private static void pause() {
        try {
            Thread.sleep(InJvmRealm.RETRY_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
