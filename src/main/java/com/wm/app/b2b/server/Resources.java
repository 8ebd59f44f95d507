package com.wm.app.b2b.server;

import java.io.File;
import java.util.Arrays;

/**
 * The folders of a server home: config/, packages/, db/ and logs/. Each getter gives a folder
 * under the home; creating the resources makes what is missing.
 */
public class Resources {

    private final File root;

    public Resources(String rootDir, boolean create) {
        root = new File(rootDir == null ? "." : rootDir).getAbsoluteFile();
        if (create) {
            for (File dir : new File[] {getConfigDir(), getPackagesDir(), getLogDir(), getDBDir()}) {
                dir.mkdirs();
            }
        }
    }

    public Resources(File rootDir, boolean create) {
        this(rootDir.getPath(), create);
    }

    public File getRootDir() {
        return root;
    }

    public File getConfigDir() {
        return new File(root, "config");
    }

    public File getConfigFile(String name) {
        return new File(getConfigDir(), name);
    }

    public File getPackagesDir() {
        return new File(root, "packages");
    }

    public File getPackageDir(String pkg) {
        return new File(getPackagesDir(), pkg);
    }

    public File getPackageConfigDir(String pkg) {
        return new File(getPackageDir(pkg), "config");
    }

    /** The names of the package folders, sorted. */
    public String[] getPackageList() {
        String[] list = getPackagesDir().list((dir, name) -> new File(dir, name).isDirectory());
        if (list == null) {
            return new String[0];
        }
        Arrays.sort(list);
        return list;
    }

    public File getLogDir() {
        return new File(root, "logs");
    }

    public File getDBDir() {
        return new File(root, "db");
    }

    /** config/common: settings shared with other products, such as a cache licence key. */
    public File getCommonConfDir() {
        return new File(getConfigDir(), "common");
    }

    public File getSecurityDir() {
        return getDir(getConfigDir(), "security");
    }

    public File getSFTPDir() {
        return getDir(getConfigDir(), "sftp");
    }

    /** The folder name under parent, made when missing. */
    public File getDir(File parent, String name) {
        File dir = new File(parent, name);
        dir.mkdirs();
        return dir;
    }
}
