package com.wm.lang.ns;

import com.wm.data.IData;

/**
 * Knows which nodes a node of the namespace references.
 */
public interface DependencyManager {

    boolean isEnabled();

    /**
     * The nodes node references, within filter, as a tree: "name", "status" ("reference" or
     * "unresolved") and "reference" (the referenced nodes, each such a tree); null when it
     * references none.
     */
    IData getReferenced(Object node, Object filter);
}
