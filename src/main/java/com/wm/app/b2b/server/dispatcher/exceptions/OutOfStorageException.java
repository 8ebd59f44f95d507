package com.wm.app.b2b.server.dispatcher.exceptions;

/**
 * A trigger's store has no room for more documents.
 */
public class OutOfStorageException extends CommException {

    private static final long serialVersionUID = 1L;

    public OutOfStorageException(Class<?> bundle, String key, String dflt, Object... args) {
        super(bundle, key, dflt, args);
    }
}
