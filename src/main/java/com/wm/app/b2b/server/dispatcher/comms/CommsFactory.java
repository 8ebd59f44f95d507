package com.wm.app.b2b.server.dispatcher.comms;

/**
 * The transport factories of the dispatcher by name. Only a broker has one, and this server
 * connects to no broker, so local triggers run without a transport.
 */
public class CommsFactory {

    public static TransportFactory getFactory(String name) {
        return null;
    }
}
