/*
 * Stand-in for the messaging realm client library (com.pcbsys.nirvana.client): the members the
 * server calls, working on an in-JVM realm (InJvmRealm) found by its realm name.
 */
package com.pcbsys.nirvana.client;

/**
 * A durable subscription of a channel, by name.
 */
public interface nNamedObject {

    String getName();
}
