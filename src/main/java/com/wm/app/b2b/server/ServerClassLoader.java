package com.wm.app.b2b.server;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads the classes of the packages' code/classes folders, over the server's own classes.
 */
public class ServerClassLoader extends URLClassLoader {

    private static volatile ServerClassLoader current = new ServerClassLoader();

    private ServerClassLoader() {
        super(new URL[0], ServerClassLoader.class.getClassLoader());
    }

    public static ServerClassLoader getCurrent() {
        return current;
    }

    /** A new loader, without the classes of the packages loaded before. */
    static void reset() {
        current = new ServerClassLoader();
    }

    void addClassesDir(File dir) throws MalformedURLException {
        addURL(dir.toURI().toURL());
    }
}
