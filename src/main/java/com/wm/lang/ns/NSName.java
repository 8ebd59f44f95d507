package com.wm.lang.ns;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The name of a namespace node, "folder.sub:node". There is one instance per name, so names can
 * be compared with ==.
 */
public class NSName {

    private static final ConcurrentMap<String, NSName> NAMES = new ConcurrentHashMap<>();

    private final String fullName;
    private final String interfaceName;
    private final String nodeName;

    private NSName(String fullName) {
        this.fullName = fullName;
        int colon = fullName.lastIndexOf(':');
        this.interfaceName = colon < 0 ? fullName : fullName.substring(0, colon);
        this.nodeName = colon < 0 ? null : fullName.substring(colon + 1);
    }

    public static NSName create(String fullName) {
        if (fullName == null) {
            return null;
        }
        String name = fullName.trim();
        return NAMES.computeIfAbsent(name, NSName::new);
    }

    public static NSName create(String interfaceName, String nodeName) {
        return create(nodeName == null ? interfaceName : interfaceName + ":" + nodeName);
    }

    public String getFullName() {
        return fullName;
    }

    /** The folder, "folder.sub". */
    public String getInterfaceName() {
        return interfaceName;
    }

    /** The node's own name, or null for a folder. */
    public String getNodeName() {
        return nodeName;
    }

    @Override
    public String toString() {
        return fullName;
    }
}
