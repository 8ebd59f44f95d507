package com.wm.app.b2b.server;

/**
 * What a service run knows of the protocol that brought its input.
 */
public interface ProtocolInfoIf {
}
