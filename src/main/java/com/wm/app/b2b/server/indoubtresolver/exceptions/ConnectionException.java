package com.wm.app.b2b.server.indoubtresolver.exceptions;

/**
 * The in-doubt resolver lost its connection to the message history.
 */
public class ConnectionException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConnectionException(String message) {
        super(message);
    }
}
