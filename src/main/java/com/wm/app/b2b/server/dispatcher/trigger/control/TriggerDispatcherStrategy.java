/*
 * Keeps one process-wide map from trigger name to its TriggerOutputControl, reached through
 * getInstance. register replaces any control already held under a name, find gives null for an
 * unknown name, and getControls returns a snapshot list.
 */
package com.wm.app.b2b.server.dispatcher.trigger.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The output controls of the registered triggers, by trigger name.
 */
public class TriggerDispatcherStrategy {

    private static final TriggerDispatcherStrategy INSTANCE = new TriggerDispatcherStrategy();

    /**
     * ConcurrentHashMap refuses null keys and values, so register, find and remove throw
     * NullPointerException for a null trigger name or control.
     */
    private final Map<String, TriggerOutputControl> controls = new ConcurrentHashMap<>();

    public static TriggerDispatcherStrategy getInstance() {
        return INSTANCE;
    }

    /** The output control of the trigger, or null. */
    public Object find(String trigger) {
        return controls.get(trigger);
    }

    public void register(String trigger, TriggerOutputControl control) {
        controls.put(trigger, control);
    }

    public void remove(String trigger) {
        controls.remove(trigger);
    }

    public List<TriggerOutputControl> getControls() {
        return new ArrayList<>(controls.values());
    }
}
