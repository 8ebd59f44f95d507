package com.zallador.osgi.is.launcher;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The OSGi framework the server runs in (Apache Felix), started by the server.
 */
public class ISLauncher {

    private static Framework framework;

    /** Starts the framework with its storage in the given folder, emptied first. */
    public static synchronized void start(File storage) throws BundleException {
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, storage.getAbsolutePath());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        framework = new FrameworkFactory().newFramework(config);
        framework.start();
    }

    public static synchronized void stop() {
        if (framework != null) {
            try {
                framework.stop();
                framework.waitForStop(10000);
            } catch (BundleException | InterruptedException e) {
                e.printStackTrace();
            }
            framework = null;
        }
    }

    /** The bundle context of the running framework, or null when none runs. */
    public static synchronized BundleContext getContext() {
        return framework == null ? null : framework.getBundleContext();
    }
}
