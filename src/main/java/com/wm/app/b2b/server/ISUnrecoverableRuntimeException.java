package com.wm.app.b2b.server;

/**
 * A service failed and its audit record could not be written either: the trigger that ran it
 * must suspend.
 */
public class ISUnrecoverableRuntimeException extends ISRuntimeException {

    private static final long serialVersionUID = 1L;

    public ISUnrecoverableRuntimeException(Exception wrapped, Throwable auditError) {
        super(wrapped);
        addSuppressed(auditError);
    }
}
