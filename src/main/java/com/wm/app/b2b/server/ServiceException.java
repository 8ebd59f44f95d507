package com.wm.app.b2b.server;

/**
 * A service failed.
 */
public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
