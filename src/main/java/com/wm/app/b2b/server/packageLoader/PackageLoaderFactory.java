package com.wm.app.b2b.server.packageLoader;

public class PackageLoaderFactory {

    /** How many threads load packages at start. */
    public static final String KEY_PACKAGE_PARALLEL_THREADS = "watt.server.package.parallel.threads";
    public static final String DEFAULT_VALUE_PARALLEL_PACKAGE_THREADS = "1";
}
