package com.wm.app.b2b.server.invoke;

/**
 * The retries of a service were interrupted (the server is stopping).
 */
public class RetryInterruptedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RetryInterruptedException(String message) {
        super(message);
    }
}
