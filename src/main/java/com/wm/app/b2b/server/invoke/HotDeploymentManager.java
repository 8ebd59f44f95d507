/*
 * Keeps one shared registry that maps each lifecycle handler to its own copy of the service names
 * it depends on; registering the same handler again replaces its set.
 */
package com.wm.app.b2b.server.invoke;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps which handlers depend on which services (full names), for the redeployment of services.
 */
public class HotDeploymentManager {

    private static final HotDeploymentManager INSTANCE = new HotDeploymentManager();

    private final Map<HotDeploymentLifecycleHandler, Set<String>> listeners = new ConcurrentHashMap<>();

    public static HotDeploymentManager getInstance() {
        return INSTANCE;
    }

    public void registerHotDeploymentListener(Set<String> serviceNames, HotDeploymentLifecycleHandler handler) {
        // Copies the names, so later changes to the caller's set are not seen here; duplicate
        // names collapse into one.
        listeners.put(handler, new HashSet<>(serviceNames));
    }

    public void unRegisterHotDeploymentListener(HotDeploymentLifecycleHandler handler) {
        listeners.remove(handler);
    }
}
