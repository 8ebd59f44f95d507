package com.wm.app.b2b.server.sftp.client;

import com.wm.util.LocalizedException;

/**
 * A failure of the SFTP client: a message of SFTPClientExceptionBundle with its arguments.
 */
public class SFTPClientException extends LocalizedException {

    private static final long serialVersionUID = 1L;

    public SFTPClientException(Class<?> bundle, String key, String sourceId, Object[] args) {
        super(bundle, key, sourceId, args);
    }

    public SFTPClientException(Class<?> bundle, String key, String sourceId, Throwable cause, Object[] args) {
        super(bundle, key, sourceId, args);
        initCause(cause);
    }
}
