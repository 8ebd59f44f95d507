/*
 * Stand-in for the messaging realm client library (com.pcbsys.nirvana.client): declared with the
 * members the server calls; no realm runs behind it yet.
 */
package com.pcbsys.nirvana.client;

/**
 * An event whose data is a protocol buffer.
 */
public abstract class nProtobufEvent extends nConsumeEvent {
}
