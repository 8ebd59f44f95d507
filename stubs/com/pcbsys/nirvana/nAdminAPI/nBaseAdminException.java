/*
 * Stand-in for the messaging realm administration library (com.pcbsys.nirvana.nAdminAPI): the
 * members the server calls, working on an in-JVM realm (InJvmRealm) found by its realm name.
 */
package com.pcbsys.nirvana.nAdminAPI;

/**
 * A failure of a realm administration call.
 */
public class nBaseAdminException extends Exception {

    private static final long serialVersionUID = 1L;

    public nBaseAdminException(String message) {
        super(message);
    }
}
