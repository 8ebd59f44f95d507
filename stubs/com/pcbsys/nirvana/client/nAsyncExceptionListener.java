/*
 * Stand-in for the messaging realm client library (com.pcbsys.nirvana.client): declared with the
 * members the server calls; no realm runs behind it yet.
 */
package com.pcbsys.nirvana.client;

/**
 * Told of failures that happen outside a call.
 */
public interface nAsyncExceptionListener {

    void handleException(nBaseClientException e);
}
