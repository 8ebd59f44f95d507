package com.wm.util.lifecycle;

/**
 * A change in the server's life told to the LifecycleListeners. Its type is 1 when the server
 * begins to stop, 2 when it kills the work still running (the message says why), and 3 when the
 * stop is over.
 */
public class LifecycleEvent {

    private final int eventType;
    private final String message;

    public LifecycleEvent(int eventType, String message) {
        this.eventType = eventType;
        this.message = message;
    }

    public int getEventType() {
        return eventType;
    }

    public String getMessage() {
        return message;
    }
}
