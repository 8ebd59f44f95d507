package com.wm.util.coder;

/**
 * A document type could not be turned into a protocol buffer definition.
 */
public class ProtoBufException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProtoBufException(String message) {
        super(message);
    }
}
