package com.wm.app.b2b.server.ostore;

/**
 * A value cannot be kept in a cache entry because it cannot be serialized.
 */
public class NotPersistenceCapableException extends Exception {

    private static final long serialVersionUID = 1L;

    public NotPersistenceCapableException(String message) {
        super(message);
    }
}
