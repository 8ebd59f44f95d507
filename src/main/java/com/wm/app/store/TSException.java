/*
 * Checked exception holding only a message, thrown by put on a closed store.
 */
package com.wm.app.store;

/**
 * A message store failed.
 */
public class TSException extends Exception {

    private static final long serialVersionUID = 1L;

    public TSException(String message) {
        super(message);
    }
}
