package com.wm.app.b2b.server;

import com.wm.lang.ns.NSPackage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A package of the server: the folder packages/&lt;name&gt;/ with its ns/, config/ and
 * code/classes/.
 */
public class Package extends NSPackage {

    private final String name;
    private final File dir;
    private final State state = new State();
    private final PackageStore store;

    public Package(String name, File dir) {
        this.name = name;
        this.dir = dir;
        this.store = new PackageStore(this);
    }

    public String getName() {
        return name;
    }

    public File getDir() {
        return dir;
    }

    public State getState() {
        return state;
    }

    public PackageStore getStore() {
        return store;
    }

    /** How the package loaded: the warnings of its load. */
    public static class State {

        private final List<String> warnings = new ArrayList<>();

        public synchronized void setLoadedWithWarning(String item, String message) {
            warnings.add(item + ": " + message);
        }

        public synchronized List<String> getWarnings() {
            return new ArrayList<>(warnings);
        }
    }
}
