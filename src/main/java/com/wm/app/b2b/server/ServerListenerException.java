package com.wm.app.b2b.server;

/**
 * A listener could not be made, started or stopped.
 */
public class ServerListenerException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServerListenerException(String message) {
        super(message);
    }
}
