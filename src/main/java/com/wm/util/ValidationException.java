package com.wm.util;

/**
 * An input value failed a check of ValidationsUtil; the message says which and why.
 */
public class ValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ValidationException(String message) {
        super(message);
    }
}
