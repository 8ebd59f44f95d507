/*
 * Stand-in for the messaging realm client library (com.pcbsys.nirvana.client): the members the
 * server calls, working on an in-JVM realm (InJvmRealm) found by its realm name.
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

    /** How often a session tries again to reach the realm when it first connects. */
    long getInitialRetryCount() {
        return initialRetryCount;
    }
}
