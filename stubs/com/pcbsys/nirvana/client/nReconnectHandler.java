/*
 * Stand-in for the messaging realm client library (com.pcbsys.nirvana.client): the members the
 * server calls, working on an in-JVM realm (InJvmRealm) found by its realm name.
 */
package com.pcbsys.nirvana.client;

/**
 * Told when a session loses and regains its realm.
 */
public interface nReconnectHandler {

    void disconnected(nSession session);

    void reconnected(nSession session);

    boolean tryAgain(nSession session);
}
