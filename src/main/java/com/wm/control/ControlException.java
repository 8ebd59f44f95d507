package com.wm.control;

/**
 * A flow control of the server (admission of documents to a trigger, trigger threads) refused or
 * failed.
 */
public class ControlException extends Exception {

    private static final long serialVersionUID = 1L;

    public ControlException(String message) {
        super(message);
    }
}
