/*
 * Stand-in for the messaging realm client library (com.pcbsys.nirvana.client): declared with the
 * members the server calls; no realm runs behind it yet.
 */
package com.pcbsys.nirvana.client;

/**
 * A failure of the realm client: nChannelAlreadyExistsException.
 */
public class nChannelAlreadyExistsException extends nBaseClientException {

    private static final long serialVersionUID = 1L;

    public nChannelAlreadyExistsException(String message) {
        super(message);
    }
}
