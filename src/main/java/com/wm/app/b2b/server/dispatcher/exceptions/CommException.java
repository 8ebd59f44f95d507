package com.wm.app.b2b.server.dispatcher.exceptions;

import com.wm.app.b2b.server.resources.MessagingBundle;
import com.wm.util.LocalizedException;

/**
 * A failure of the dispatcher: delivering, storing or receiving documents.
 */
public class CommException extends LocalizedException {

    private static final long serialVersionUID = 1L;

    public CommException(Class<?> bundle, String key, String dflt, Object... args) {
        super(bundle, key, dflt, args);
    }

    /** A message of the messaging bundle. */
    public CommException(String key, String arg) {
        super(MessagingBundle.class, key, "", arg);
    }

    public CommException(Throwable cause) {
        super(cause);
    }
}
