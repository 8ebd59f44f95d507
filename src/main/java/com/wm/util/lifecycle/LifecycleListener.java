package com.wm.util.lifecycle;

/**
 * Work that wants to hear of the server's lifecycle events, such as a running scheduled task
 * that must clean up when the server kills it.
 */
public interface LifecycleListener {

    void update(LifecycleEvent event);
}
