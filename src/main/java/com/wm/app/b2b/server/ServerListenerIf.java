package com.wm.app.b2b.server;

import com.wm.util.Values;

/**
 * A port of the server: it listens on a socket while started.
 */
public interface ServerListenerIf {

    String getKey();

    String getPortAlias();

    /**
     * A copy of the listener's settings: key, factoryKey, listenerType, port (an Integer),
     * bindAddress (null when unbound), pkg, enabled and, if any, the clear password.
     */
    Values getProperties();

    int getPort();

    boolean isEnabled();

    void setEnabled(boolean enabled);

    void startListening() throws ServerListenerException;

    void stopListening() throws ServerListenerException;

    String getProtocol();

    /** Tells the listener that the server is about to shut down. */
    void preShutdown();
}
