package com.wm.app.b2b.server.ostore;

/**
 * A cache store could not serve a request.
 */
public class OStoreException extends Exception {

    private static final long serialVersionUID = 1L;

    public OStoreException(String message) {
        super(message);
    }

    public OStoreException(Throwable cause) {
        super(cause);
    }
}
