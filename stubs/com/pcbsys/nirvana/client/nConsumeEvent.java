/*
 * Stand-in for the messaging realm client library (com.pcbsys.nirvana.client): declared with the
 * members the server calls; no realm runs behind it yet.
 */
package com.pcbsys.nirvana.client;

/**
 * An event received from a channel.
 */
public abstract class nConsumeEvent {

    public abstract long getEventID();

    public abstract String getChannelName();

    public abstract boolean isPersistant();

    public abstract nEventHeader getHeader();

    public abstract void ack(boolean sync, boolean all) throws Exception;

    public abstract void rollback(boolean sync, boolean all) throws Exception;
}
