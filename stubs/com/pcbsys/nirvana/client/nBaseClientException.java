/*
 * Stand-in for the messaging realm client library (com.pcbsys.nirvana.client): declared with the
 * members the server calls; no realm runs behind it yet.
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
