package com.wm.util.lifecycle;

import com.wm.app.b2b.server.Server;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps the LifecycleListeners and tells them each LifecycleEvent the server's stop fires; its
 * handler remembers whether the server has killed the running work (an event of type 2).
 */
public class LifecycleManager {

    private static final Set<LifecycleListener> listeners = new CopyOnWriteArraySet<>();
    private static final LifecycleHandler handler = new LifecycleHandler();

    public static void registerLifecycleListener(LifecycleListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public static void unregisterLifecycleListener(LifecycleListener listener) {
        listeners.remove(listener);
    }

    public static LifecycleHandler getLifecycleHandler() {
        return handler;
    }

    /**
     * Tells every registered listener of the event, in the order they registered; an event of
     * type 2 marks the server killed first. A listener that fails is logged and the others are
     * still told.
     */
    public static void fire(LifecycleEvent event) {
        if (event.getEventType() == 2) {
            handler.killed = true;
        }
        for (LifecycleListener listener : listeners) {
            try {
                listener.update(event);
            } catch (RuntimeException e) {
                Server.logError(e);
            }
        }
    }

    /**
     * The state of the server's life as the lifecycle events have set it.
     */
    public static final class LifecycleHandler {

        private volatile boolean killed;

        private LifecycleHandler() {
        }

        public boolean isKilled() {
            return killed;
        }
    }
}
