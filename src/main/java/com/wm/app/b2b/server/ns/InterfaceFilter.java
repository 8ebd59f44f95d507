package com.wm.app.b2b.server.ns;

import com.wm.lang.ns.NSNode;

/**
 * Chooses, for {@link Interface#gatherNodes}, the folders to search and the nodes to keep.
 */
public interface InterfaceFilter {

    boolean recurse(Interface folder);

    boolean include(NSNode node);
}
