package com.wm.app.b2b.server.ns;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

/**
 * A folder of the namespace ("" is the root): it holds the nodes named "folder:name" and the
 * folders "folder.sub".
 */
public class Interface {

    private final Namespace namespace;
    private final String name;

    Interface(Namespace namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    /** Adds to nodes this folder's nodes that filter includes, then those of each folder it recurses into. */
    public void gatherNodes(InterfaceFilter filter, List<NSNode> nodes) {
        TreeSet<String> folders = new TreeSet<>();
        List<NSNode> all = namespace.getNodes();
        all.sort(Comparator.comparing(n -> n.getNSName().getFullName()));
        for (NSNode node : all) {
            String folder = folderOf(node.getNSName());
            if (folder.equals(name)) {
                if (filter.include(node)) {
                    nodes.add(node);
                }
            } else if (name.isEmpty() || folder.startsWith(name + ".")) {
                int dot = folder.indexOf('.', name.isEmpty() ? 0 : name.length() + 1);
                folders.add(dot < 0 ? folder : folder.substring(0, dot));
            }
        }
        for (String folder : folders) {
            Interface sub = new Interface(namespace, folder);
            if (filter.recurse(sub)) {
                sub.gatherNodes(filter, nodes);
            }
        }
    }

    /** "a.b" of a.b:c; a name without a node part is in the folder above it. */
    private static String folderOf(NSName name) {
        if (name.getNodeName() != null) {
            return name.getInterfaceName();
        }
        int dot = name.getFullName().lastIndexOf('.');
        return dot < 0 ? "" : name.getFullName().substring(0, dot);
    }
}
