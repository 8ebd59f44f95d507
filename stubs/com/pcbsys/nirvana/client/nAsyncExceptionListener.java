/*
 * Stand-in for the messaging realm client library (com.pcbsys.nirvana.client): the members the
 * server calls, working on an in-JVM realm (InJvmRealm) found by its realm name.
 */
package com.pcbsys.nirvana.client;

/**
 * Told of failures that happen outside a call.
 */
public interface nAsyncExceptionListener {

    void handleException(nBaseClientException e);
}
