/*
 * A checked exception for a failed migration step, built from either a message or a wrapped cause.
 */
package com.wm.app.b2b.server.migrate;

/**
 * A failure of a migration step.
 */
public class MigrationException extends Exception {

    private static final long serialVersionUID = 1L;

    public MigrationException(String message) {
        super(message);
    }

    public MigrationException(Throwable cause) {
        super(cause);
    }
}
