package com.wm.app.b2b.server;

/**
 * The server could not do what it was asked at run time, such as finding a free thread.
 */
public class ISRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ISRuntimeException(String message) {
        super(message);
    }
}
