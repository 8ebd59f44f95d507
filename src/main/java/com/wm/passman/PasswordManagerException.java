/*
 * A checked exception of the password store that carries a message and, when it wraps a failure,
 * its cause.
 */
package com.wm.passman;

public class PasswordManagerException extends Exception {

    private static final long serialVersionUID = 1L;

    public PasswordManagerException(String message) {
        super(message);
    }

    public PasswordManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
