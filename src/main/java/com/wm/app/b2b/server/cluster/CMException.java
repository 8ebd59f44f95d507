package com.wm.app.b2b.server.cluster;

/**
 * The cluster could not answer.
 */
public class CMException extends Exception {

    private static final long serialVersionUID = 1L;

    public CMException(String message) {
        super(message);
    }
}
