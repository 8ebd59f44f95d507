package com.wm.app.b2b.server.ns;

import com.wm.data.IData;
import com.wm.lang.ns.DependencyManager;
import com.wm.util.Config;

/**
 * The dependency manager of the server's namespace, on while watt.server.ns.dependencyManager is
 * true. The server's nodes are Java services, which reference no other node.
 */
public class NSDependencyManager implements DependencyManager {

    private static final NSDependencyManager CURRENT = new NSDependencyManager();

    public static NSDependencyManager current() {
        return CURRENT;
    }

    public boolean isEnabled() {
        return Config.getBooleanProperty(true, "watt.server.ns.dependencyManager");
    }

    /** Null: no node of this server records references to other nodes. */
    public IData getReferenced(Object node, Object filter) {
        return null;
    }

    /**
     * Which references to follow, by the "package" of its input (null: every package). As no node
     * records references, no filter narrows anything here.
     */
    public static class NSFilter {

        public static NSFilter create(IData in) {
            return new NSFilter();
        }
    }
}
