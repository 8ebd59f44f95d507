package com.wm.app.b2b.server.dispatcher.exceptions;

/**
 * A document, or its document type, is not one the dispatcher can deliver.
 */
public class InvalidDocumentException extends CommException {

    private static final long serialVersionUID = 1L;

    public InvalidDocumentException(Class<?> bundle, String key, String dflt, Object... args) {
        super(bundle, key, dflt, args);
    }
}
