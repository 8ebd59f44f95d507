/*
 * Stand-in for the messaging realm client library (com.pcbsys.nirvana.client): the members the
 * server calls, working on an in-JVM realm (InJvmRealm) found by its realm name.
 */
package com.pcbsys.nirvana.client;

/**
 * A failure of the realm client: nUnexpectedResponseException.
 */
public class nUnexpectedResponseException extends nBaseClientException {

    private static final long serialVersionUID = 1L;

    public nUnexpectedResponseException(String message) {
        super(message);
    }
}
