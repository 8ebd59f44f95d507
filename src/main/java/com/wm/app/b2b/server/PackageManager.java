/*
 * Builds the namespace from scratch: init clears the package map, namespace and class loader,
 * registers WmRoot's built-in Java services, then loads each package folder in sorted name order.
 * A package's code/classes folder joins the current ServerClassLoader before its node.ndf files
 * are read, since Java service nodes find their methods through that loader. Each node file
 * becomes a node through createNode and goes into Namespace.current(); a failing node becomes a
 * package warning instead of stopping the load.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Loads the packages of the server home: each ns/&lt;folder path&gt;/&lt;name&gt;/node.ndf becomes a
 * node of its node_type in the namespace. The server's own services are registered first, in its
 * own package.
 */
public class PackageManager {

    /** The server's own package. */
    public static final String SERVER_PACKAGE = "WmRoot";

    /** The classes whose {@code public static void name(IData)} methods are the server's own services. */
    private static final String[] BUILT_IN_FOLDERS = {
            "pub.flow",
            "wm.server.httpUrlAlias",
            "wm.server.triggers",
    };

    /**
     * Keyed by package name and filled only through addPackage, so each name maps to one Package.
     */
    private static final Map<String, Package> PACKAGES = new ConcurrentHashMap<>();

    /** Loads the server's own services, then every package of the home. */
    static synchronized void init(Resources res) {
        // Clearing and resetting happen before anything registers, and WmRoot's built-ins are
        // registered before any package node.
        PACKAGES.clear();
        Namespace.reset();
        ServerClassLoader.reset();
        Package root = addPackage(res, SERVER_PACKAGE);
        for (String folder : BUILT_IN_FOLDERS) {
            registerBuiltIn(root, folder);
        }
        for (String name : res.getPackageList()) {
            // Because addPackage uses computeIfAbsent, a package folder named WmRoot reuses the
            // root Package, and its nodes join the built-in services.
            loadPackage(addPackage(res, name));
        }
    }

    public static Package getPackage(String name) {
        return name == null ? null : PACKAGES.get(name);
    }

    public static List<Package> getPackages() {
        return new ArrayList<>(PACKAGES.values());
    }

    private static Package addPackage(Resources res, String name) {
        return PACKAGES.computeIfAbsent(name, n -> new Package(n, res.getPackageDir(n)));
    }

    private static void registerBuiltIn(Package root, String folder) {
        try {
            for (Method m : Class.forName(folder).getMethods()) {
                // Only static methods taking exactly one IData qualify; a method m of class
                // pub.flow becomes the node pub.flow:m.
                if (Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 1
                        && m.getParameterTypes()[0] == com.wm.data.IData.class) {
                    NSName name = NSName.create(folder, m.getName());
                    Values data = new Values(new Object[][] {{"node_type", "service"}, {"svc_type", "java"}});
                    Namespace.current().putNode(new BaseService(root, name, data, m));
                }
            }
        } catch (ClassNotFoundException e) {
            // A missing class is logged and skipped, and the remaining folders still register.
            Server.logError(e);
        }
    }

    /** Adds the package's classes, then registers each node of its ns folder. */
    static void loadPackage(Package pkg) {
        File classes = new File(pkg.getDir(), "code/classes");
        try {
            // A package without code/classes still loads its nodes, and a bad URL only adds a
            // warning.
            if (classes.isDirectory()) {
                ServerClassLoader.getCurrent().addClassesDir(classes);
            }
        } catch (IOException e) {
            pkg.getState().setLoadedWithWarning(classes.getPath(), e.toString());
        }
        Path ns = new File(pkg.getDir(), "ns").toPath();
        if (!Files.isDirectory(ns)) {
            return;
        }
        List<Path> nodeFiles;
        try (Stream<Path> walk = Files.walk(ns)) {
            // Sorting fixes the path order, so nodes register in the same order on every load.
            nodeFiles = walk.filter(p -> p.getFileName().toString().equals("node.ndf")).sorted().collect(Collectors.toList());
        } catch (IOException e) {
            pkg.getState().setLoadedWithWarning(ns.toString(), e.toString());
            return;
        }
        for (Path file : nodeFiles) {
            // For example, ns/a/b/svc/node.ndf relativizes to a/b/svc and is named a.b:svc.
            NSName name = nameOf(ns.relativize(file.getParent()));
            try {
                NSNode node = createNode(pkg, name, new XMLCoder().readFromFile(file.toFile()));
                // A null node means a node_type, or a non-Java service, that is not served; it is
                // skipped without a warning.
                if (node != null) {
                    Namespace.current().putNode(node);
                }
                if (node instanceof Trigger) {
                    ((Trigger) node).register();
                }
            } catch (Exception | LinkageError e) {
                // LinkageError is caught too, so a missing or broken class in one node leaves the
                // other nodes loading.
                JournalLogger.logWarning(3, 0, pkg.getName(), name, e.toString());
                pkg.getState().setLoadedWithWarning(name.getFullName(), e.toString());
            }
        }
    }

    /** ns/a/b/name gives a.b:name. */
    static NSName nameOf(Path relative) {
        // A single segment, such as ns/x/node.ndf giving x, is passed whole to NSName.create.
        int n = relative.getNameCount();
        if (n == 1) {
            return NSName.create(relative.toString());
        }
        // All segments but the last join with dots into the interface name, and the last becomes
        // the node name: a/b/c gives a.b:c.
        return NSName.create(relative.subpath(0, n - 1).toString().replace(File.separatorChar, '.'),
                relative.getFileName().toString());
    }

    /** The node of the node_type in data, or null for a node_type the server does not serve. */
    public static NSNode createNode(Package pkg, NSName name, Values data) throws Exception {
        String type = data.getString("node_type");
        if ("service".equals(type)) {
            if (!"java".equals(data.getString("svc_type"))) {
                return null;
            }
            return new BaseService(pkg, name, data, BaseService.findMethod(ServerClassLoader.getCurrent(), name));
        }
        if ("record".equals(type)) {
            return new NSRecord(pkg, name, data);
        }
        if ("trigger".equals(type)) {
            // The full name goes into data before getInstance, which receives only the namespace
            // and data; this modifies the caller's Values.
            data.put("node_nsName", name.getFullName());
            Trigger t = Trigger.getInstance(Namespace.current(), data);
            t.setPackage(pkg);
            t.setManager(TriggerManager.getDefault());
            return t;
        }
        if (NSWSDescriptor.TYPE.equals(type)) {
            return new NSWSDescriptor(pkg, name, data);
        }
        return null;
    }
}
