package com.wm.app.b2b.server.indoubtresolver.exceptions;

/**
 * Whether a redelivered document was already processed could not be decided.
 */
public class InDoubtException extends Exception {

    private static final long serialVersionUID = 1L;

    public InDoubtException(String message) {
        super(message);
    }
}
