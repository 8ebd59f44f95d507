package com.wm.app.b2b.server;

/**
 * The server could not do what it was asked at run time, such as finding a free thread; or a
 * failure at run time that wraps the exception that caused it.
 */
public class ISRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ISRuntimeException(String message) {
        super(message);
    }

    public ISRuntimeException(Throwable wrapped) {
        super(wrapped);
    }

    public Throwable getWrappedException() {
        return getCause();
    }
}
