package com.wm.app.b2b.server.dispatcher.trigger;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The triggers suspended for want of a resource, by name, whose resource monitoring service
 * decides when they resume.
 */
public class TriggerResourceMonitor {

    private static volatile TriggerResourceMonitor instance;

    private final Set<String> triggers = ConcurrentHashMap.newKeySet();

    public static boolean isInitialized() {
        return instance != null;
    }

    public static synchronized TriggerResourceMonitor getInstance() {
        if (instance == null) {
            instance = new TriggerResourceMonitor();
        }
        return instance;
    }

    public int size() {
        return triggers.size();
    }

    public void addTrigger(Trigger t) {
        triggers.add(t.getName());
    }

    public void removeTrigger(String name) {
        triggers.remove(name);
    }
}
