/*
 * Checked exception for namespace failures, holding only a message.
 */
package com.wm.lang.ns;

public class NSException extends Exception {

    private static final long serialVersionUID = 1L;

    public NSException(String message) {
        super(message);
    }
}
