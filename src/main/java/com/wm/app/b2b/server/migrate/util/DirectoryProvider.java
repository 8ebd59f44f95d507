package com.wm.app.b2b.server.migrate.util;

import java.io.File;

/**
 * The folders of an installation. A new server's instance lives at
 * {@code <install root>/<IS root>/instances/<name>}; the old server's folder has packages/ and
 * config/ itself.
 */
public class DirectoryProvider {

    public static File getPackageDir(File isDir) {
        return new File(isDir, "packages");
    }

    public static File getConfigDir(File isDir) {
        return new File(isDir, "config");
    }

    /** The instances/ folder that holds the instance. */
    public static File getInstancesDir(File instanceDir) {
        return instanceDir.getAbsoluteFile().getParentFile();
    }

    /** The server's root folder, the parent of instances/. */
    public static File getISRootDir(File instanceDir) {
        return getInstancesDir(instanceDir).getParentFile();
    }

    /** The installation's root folder, which holds profiles/. */
    public static File getInstallRootDir(File instanceDir) {
        return getISRootDir(instanceDir).getParentFile();
    }

    /** The folder of the files that the new installation provides for a migration: bin/migrate of its root. */
    public static File getMigrateDir(File instanceDir) {
        return new File(getISRootDir(instanceDir), "bin" + File.separator + "migrate");
    }
}
