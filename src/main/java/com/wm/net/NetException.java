package com.wm.net;

import com.wm.util.LocalizedException;

/**
 * A failure of the server's network settings, such as an unusable proxy alias: a message of
 * NetExceptionBundle with its arguments.
 */
public class NetException extends LocalizedException {

    private static final long serialVersionUID = 1L;

    public NetException(Class<?> bundle, String key, String sourceId, Object[] args) {
        super(bundle, key, sourceId, args);
    }
}
