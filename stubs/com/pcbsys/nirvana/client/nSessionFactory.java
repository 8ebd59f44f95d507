/*
 * Stand-in for the messaging realm client library (com.pcbsys.nirvana.client): the members the
 * server calls, working on an in-JVM realm (InJvmRealm) found by its realm name.
 */
package com.pcbsys.nirvana.client;

/**
 * Creates sessions, not yet connected.
 */
public class nSessionFactory {

    public static nSession create(nSessionAttributes sa) {
        return new nSession(sa, null, null, null);
    }

    public static nSession create(nSessionAttributes sa, nReconnectHandler handler) {
        return new nSession(sa, handler, null, null);
    }

    public static nSession create(nSessionAttributes sa, String user, String password) {
        return new nSession(sa, null, user, password);
    }

    public static nSession create(nSessionAttributes sa, nReconnectHandler handler, String user, String password) {
        return new nSession(sa, handler, user, password);
    }
}
