/*
 * Stand-in for the messaging realm client library (com.pcbsys.nirvana.client): declared with the
 * members the server calls; no realm runs behind it yet.
 */
package com.pcbsys.nirvana.client;

/**
 * Receives the events of a subscription.
 */
public interface nEventListener {

    void go(nConsumeEvent event);
}
