package com.wm.app.b2b.server.dispatcher.exceptions;

/**
 * Documents could not be stored for their triggers.
 */
public class PersistenceException extends CommException {

    private static final long serialVersionUID = 1L;

    public PersistenceException(Throwable cause) {
        super(cause);
    }
}
