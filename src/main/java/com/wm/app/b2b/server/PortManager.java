package com.wm.app.b2b.server;

import com.wm.util.StringSet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service access list of each port, by listener key: with exclude the listed services are
 * denied and all others allowed, otherwise only the listed services are allowed. A port without a
 * list allows every service.
 */
public class PortManager {

    private static final class Access {
        final StringSet nodes;
        final boolean exclude;

        Access(StringSet nodes, boolean exclude) {
            this.nodes = nodes;
            this.exclude = exclude;
        }
    }

    private static final Map<String, Access> PORTS = new ConcurrentHashMap<>();

    public static void cacheNodes(String key, StringSet nodes, boolean exclude) {
        if (key != null) {
            PORTS.put(key, new Access(nodes, exclude));
        }
    }

    /** A new port with its access list; this server has no cluster, so cluster changes nothing. */
    public static void addPort(String key, StringSet nodes, boolean exclude, boolean cluster) {
        cacheNodes(key, nodes, exclude);
    }

    public static void deletePort(String key, boolean cluster) {
        if (key != null) {
            PORTS.remove(key);
        }
    }

    /** Whether the port of that key may run the service of that full name. */
    public static boolean isAllowed(String key, String service) {
        Access a = key == null ? null : PORTS.get(key);
        if (a == null) {
            return true;
        }
        boolean listed = a.nodes != null && a.nodes.contains(service);
        return a.exclude != listed;
    }
}
