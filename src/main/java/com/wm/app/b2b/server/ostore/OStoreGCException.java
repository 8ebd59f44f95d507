package com.wm.app.b2b.server.ostore;

/**
 * A cache store refused a request while it collects garbage; no lock is held.
 */
public class OStoreGCException extends OStoreException {

    private static final long serialVersionUID = 1L;

    public OStoreGCException(String message) {
        super(message);
    }
}
