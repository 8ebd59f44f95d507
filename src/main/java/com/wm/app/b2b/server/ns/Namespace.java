/*
 * Keeps the server's nodes in a concurrent map keyed by their names, inside one shared instance
 * that reset swaps for an empty one. Interface folders read the nodes back through getNodes, whose
 * fresh list they can sort without touching the map.
 */
package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.BaseService;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server's nodes by name.
 */
public class Namespace {

    /**
     * Volatile, so a thread that calls current after reset sees the new instance and not the old
     * one.
     */
    private static volatile Namespace current = new Namespace();

    private final Map<NSName, NSNode> nodes = new ConcurrentHashMap<>();

    public static Namespace current() {
        return current;
    }

    /** An empty namespace for a new start. */
    public static void reset() {
        current = new Namespace();
    }

    /** The service of that name, or null. */
    public static BaseService getService(NSName name) {
        NSNode node = name == null ? null : current.getNode(name);
        return node instanceof BaseService ? (BaseService) node : null;
    }

    /** The root folder, whose folders hold every node. */
    public Interface getRootNode() {
        return new Interface(this, "");
    }

    public NSNode getNode(NSName name) {
        // ConcurrentHashMap throws on a null key, so a null name is answered with null before the
        // map is asked.
        return name == null ? null : nodes.get(name);
    }

    public boolean nodeExists(NSName name) {
        return name != null && nodes.containsKey(name);
    }

    public void putNode(NSNode node) {
        nodes.put(node.getNSName(), node);
    }

    public NSNode removeNode(NSName name) {
        return nodes.remove(name);
    }

    public List<NSNode> getNodes() {
        return new ArrayList<>(nodes.values());
    }
}
