/*
 * Stand-in for the messaging realm client library (com.pcbsys.nirvana.client): declared with the
 * members the server calls; no realm runs behind it yet.
 */
package com.pcbsys.nirvana.client;

/**
 * A channel of the realm. Channels come from a connected session, which the stand-in never has.
 */
public abstract class nChannel {

    public abstract String getName();

    public abstract nChannelAttributes getChannelAttributes();

    public abstract boolean isSubscribed();

    public abstract void addSubscriber(nEventListener listener, nNamedObject named, String selector, boolean autoAck)
            throws nBaseClientException;

    public abstract void removeSubscriber(nEventListener listener) throws nBaseClientException;

    public abstract nNamedObject getNamedObject(String name) throws nBaseClientException;

    public abstract nNamedObject createSharedNamedObject(String name, boolean persistent, boolean clusterWide,
            long startEid) throws nBaseClientException;

    public abstract void delNamedObject(String name) throws nBaseClientException;
}
