/*
 * Stand-in for the messaging realm client library (com.pcbsys.nirvana.client): declared with the
 * members the server calls; no realm runs behind it yet.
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
