package com.wm.app.b2b.server.cluster;

import com.wm.app.b2b.server.scheduler.ScheduleManager;

/**
 * The cluster of the server. This server runs alone: it is not cluster-aware and its one node is
 * itself, named as the scheduler names it.
 */
public class ClusterManager {

    public static boolean isClusterAware() {
        return false;
    }

    /** The names of the cluster's nodes. */
    public static String[] getClusterHostNames() {
        return new String[] {ScheduleManager.safeGetNodeName()};
    }

    /** Whether the node of that name is up: only this server's own node is. */
    public static boolean isNodeAvailable(String node) {
        return ScheduleManager.safeGetNodeName().equalsIgnoreCase(node);
    }
}
