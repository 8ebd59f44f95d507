package com.wm.app.b2b.server.dispatcher.frameworks.dispatcher;

/**
 * Takes stored documents and runs the services of their triggers.
 */
public interface ITriggerOutputDispatcher {

    void start();

    void stop();
}
