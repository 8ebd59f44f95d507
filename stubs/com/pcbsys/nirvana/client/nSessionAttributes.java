/*
 * Stand-in for the messaging realm client library (com.pcbsys.nirvana.client): declared with the
 * members the server calls; no realm runs behind it yet.
 */
package com.pcbsys.nirvana.client;

/**
 * Where a session connects: the realm's name and the initial retry count.
 */
public class nSessionAttributes {

    private final String rname;
    private final long initialRetryCount;

    public nSessionAttributes(String rname) throws nIllegalArgumentException {
        this(rname, 0);
    }

    public nSessionAttributes(String rname, long initialRetryCount) throws nIllegalArgumentException {
        this.rname = rname;
        this.initialRetryCount = initialRetryCount;
    }

    public String getRname() {
        return rname;
    }
}
