/*
 * Stand-in for the messaging realm client library (com.pcbsys.nirvana.client): the members the
 * server calls, working on an in-JVM realm (InJvmRealm) found by its realm name.
 */
package com.pcbsys.nirvana.client;

/**
 * A failure reported by the realm client.
 */
public class nBaseClientException extends Exception {

    private static final long serialVersionUID = 1L;

    public nBaseClientException(String message) {
        super(message);
    }
}
