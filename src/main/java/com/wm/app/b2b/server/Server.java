/*
 * Holds the running server's static state: the Resources of its home, a latch that callers block
 * on until start-up ends, and a flag telling whether listeners are up. startupBegins and
 * startupDone bracket each start, saveConfiguration merges the watt.* system properties into
 * config/server.cnf, and both logError methods write to JournalLogger.
 */
package com.wm.app.b2b.server;

import com.wm.util.JournalLogger;
import com.wm.util.SortedPropertiesWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

/**
 * The running server: its home, its start-up latch and its log.
 */
public class Server {

    static final String CONFIG_HEADER = "Integration Server Configuration";

    private static volatile Resources resources;
    private static volatile CountDownLatch startup = new CountDownLatch(1);
    private static volatile boolean listenersAvailable;

    /** The home of the running server, or null before a start. */
    public static Resources getResources() {
        return resources;
    }

    public static void setResources(Resources res) {
        resources = res;
    }

    /**
     * Needs setResources first; until then resources is null and this throws NullPointerException,
     * as do getConfDir and saveConfiguration.
     */
    public static File getHomeDir() {
        return resources.getRootDir();
    }

    public static File getConfDir() {
        return resources.getConfigDir();
    }

    /** Blocks until the start is done. */
    public static void waitForStartup() {
        try {
            startup.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static void startupBegins() {
        // A latch that has reached zero cannot be raised again, so a restart gets a fresh one;
        // threads still holding the old latch return at once.
        if (startup.getCount() == 0) {
            startup = new CountDownLatch(1);
        }
        listenersAvailable = false;
    }

    static void startupDone() {
        startup.countDown();
    }

    public static void setListenersAvailable(boolean available) {
        listenersAvailable = available;
    }

    public static boolean isListenersAvailable() {
        return listenersAvailable;
    }

    /** Writes the current watt.* values into server.cnf, keeping its other entries. */
    public static synchronized void saveConfiguration() throws IOException {
        File cnf = resources.getConfigFile("server.cnf");
        Properties props = new Properties();
        if (cnf.exists()) {
            try (FileInputStream in = new FileInputStream(cnf)) {
                props.load(in);
            }
        }
        // Stored watt.* entries whose system property is no longer set are dropped, so a cleared
        // setting leaves the file, while keys outside watt.* stay as read.
        for (String name : props.stringPropertyNames()) {
            if (name.startsWith("watt.") && System.getProperty(name) == null) {
                props.remove(name);
            }
        }
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("watt.")) {
                props.setProperty(name, System.getProperty(name));
            }
        }
        try (FileOutputStream out = new FileOutputStream(cnf)) {
            new SortedPropertiesWriter(props).store(out, CONFIG_HEADER);
        }
    }

    public static void logError(Throwable t) {
        StringWriter sw = new StringWriter();
        // The whole stack trace is logged as one message, trimmed of its trailing line break.
        t.printStackTrace(new PrintWriter(sw));
        JournalLogger.logError(1, 0, sw.toString().trim());
    }

    public static void logError(String message, String context) {
        JournalLogger.logError(1, 0, context, message);
    }
}
