/*
 * Stand-in for the messaging realm administration library (com.pcbsys.nirvana.nAdminAPI): declared
 * with the members the server calls; no realm runs behind it yet.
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
