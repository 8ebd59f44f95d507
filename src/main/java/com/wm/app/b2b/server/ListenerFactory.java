package com.wm.app.b2b.server;

import com.wm.util.Values;

/**
 * Makes listeners of one kind from their settings in listeners.cnf.
 */
public interface ListenerFactory {

    /** The key that listener records name in their factoryKey. */
    String getKey();

    /** A listener for the record; the record holds the clear password, if any. */
    ServerListenerIf createListener(Values props) throws ServerListenerException;
}
