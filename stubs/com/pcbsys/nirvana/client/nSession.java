/*
 * Stand-in for the messaging realm client library (com.pcbsys.nirvana.client): declared with the
 * members the server calls; no realm runs behind it yet.
 */
package com.pcbsys.nirvana.client;

/**
 * A session with a realm. No realm runs yet, so init reports it unreachable.
 */
public class nSession {

    private final nSessionAttributes attributes;

    nSession(nSessionAttributes attributes, nReconnectHandler handler, String user, String password) {
        this.attributes = attributes;
    }

    public void init() throws nSecurityException, nRealmUnreachableException, nSessionNotConnectedException,
            nSessionAlreadyInitialisedException {
        init(false);
    }

    public void init(boolean wait) throws nSecurityException, nRealmUnreachableException,
            nSessionNotConnectedException, nSessionAlreadyInitialisedException {
        throw new nRealmUnreachableException("realm " + attributes.getRname() + " is not reachable");
    }

    public boolean isConnected() {
        return false;
    }

    public void close() {
    }

    public String getId() {
        return null;
    }

    public void addAsyncExceptionListener(nAsyncExceptionListener listener) {
    }

    public void setAdditionalPrincipals(String[] principals) {
    }

    public void enableThreading(int threads) {
    }

    public nChannel findChannel(nChannelAttributes attributes) throws nChannelNotFoundException,
            nSessionPausedException, nUnknownRemoteRealmException, nSecurityException, nSessionNotConnectedException,
            nIllegalArgumentException, nUnexpectedResponseException, nRequestTimedOutException, nIllegalChannelMode {
        throw new nSessionNotConnectedException("session is not connected");
    }

    public void deleteChannel(nChannelAttributes attributes) throws nChannelNotFoundException, nSecurityException,
            nSessionNotConnectedException {
        throw new nSessionNotConnectedException("session is not connected");
    }
}
