package com.wm.app.b2b.server.dispatcher.frameworks.dispatcher;

/**
 * Brings documents from outside the server into trigger stores.
 */
public interface IInboundDispatcher {

    void start();

    void stop();
}
