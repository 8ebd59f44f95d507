/*
 * A dispatcher failure reported by a key of the messaging bundle with no default text, carrying
 * no, one or several arguments, or wrapping a cause.
 */
package com.wm.app.b2b.server.dispatcher.exceptions;

import com.wm.app.b2b.server.resources.MessagingBundle;

/**
 * A failure of the messaging subsystem: aliases, sessions, channels.
 */
public class MessagingSubsystemException extends CommException {

    private static final long serialVersionUID = 1L;

    public MessagingSubsystemException(String key) {
        super(MessagingBundle.class, key, "");
    }

    public MessagingSubsystemException(String key, String arg) {
        super(key, arg);
    }

    public MessagingSubsystemException(String key, String[] args) {
        // The cast hands the string array over as the varargs array itself, so each string becomes
        // its own message argument rather than one array argument.
        super(MessagingBundle.class, key, "", (Object[]) args);
    }

    public MessagingSubsystemException(Throwable cause) {
        super(cause);
    }
}
