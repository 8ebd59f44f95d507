package com.wm.app.b2b.server.dispatcher.exceptions;

/**
 * The messaging realm or a resource of it cannot be reached at the moment.
 */
public class ResourceUnavailableException extends MessagingSubsystemException {

    private static final long serialVersionUID = 1L;

    public ResourceUnavailableException(String key, String arg) {
        super(key, arg);
    }

    public ResourceUnavailableException(Throwable cause) {
        super(cause);
    }
}
