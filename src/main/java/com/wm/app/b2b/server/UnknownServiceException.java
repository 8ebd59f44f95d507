package com.wm.app.b2b.server;

import com.wm.util.LocalizedException;

import java.util.Locale;

/**
 * No service of that name.
 */
public class UnknownServiceException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public UnknownServiceException(Class<?> bundle, String key, String dflt, Object... args) {
        super(LocalizedException.format(bundle, key, Locale.getDefault(), args));
    }
}
