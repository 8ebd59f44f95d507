package com.wm.app.b2b.server;

/**
 * A failure at run time that wraps the exception that caused it.
 */
public class ISRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ISRuntimeException(Throwable wrapped) {
        super(wrapped);
    }

    public Throwable getWrappedException() {
        return getCause();
    }
}
