/*
 * Stand-in for the messaging realm client library (com.pcbsys.nirvana.client): declared with the
 * members the server calls; no realm runs behind it yet.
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
