package com.wm.app.b2b.server;

import com.wm.util.LocalizedException;

import java.util.Locale;

/**
 * A service failed.
 */
public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }

    /** The text of key in the bundle class, formatted with args. */
    public ServiceException(Class<?> bundle, String key, String dflt, Object... args) {
        super(LocalizedException.format(bundle, key, Locale.getDefault(), args));
    }

    public ServiceException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
