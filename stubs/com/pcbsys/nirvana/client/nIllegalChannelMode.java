/*
 * Stand-in for the messaging realm client library (com.pcbsys.nirvana.client): declared with the
 * members the server calls; no realm runs behind it yet.
 */
package com.pcbsys.nirvana.client;

/**
 * A failure of the realm client: nIllegalChannelMode.
 */
public class nIllegalChannelMode extends nBaseClientException {

    private static final long serialVersionUID = 1L;

    public nIllegalChannelMode(String message) {
        super(message);
    }
}
