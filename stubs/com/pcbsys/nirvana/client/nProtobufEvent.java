/*
 * Stand-in for the messaging realm client library (com.pcbsys.nirvana.client): the members the
 * server calls, working on an in-JVM realm (InJvmRealm) found by its realm name.
 */
package com.pcbsys.nirvana.client;

/**
 * An event whose data is a protocol buffer. The realm here carries documents in the coder's own
 * form only, so it never delivers one.
 */
public abstract class nProtobufEvent extends nConsumeEvent {

    private nProtobufEvent() {
        super(null, null);
    }
}
