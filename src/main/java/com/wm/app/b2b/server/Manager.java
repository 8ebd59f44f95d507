package com.wm.app.b2b.server;

import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;

/**
 * A manager of one kind of server object kept in a configuration file in the XML form.
 */
public abstract class Manager {

    public abstract void initialize();

    public abstract boolean load();

    public abstract boolean save();

    /** The contents of the file, or null when it does not exist. */
    protected Values _load(File file) throws IOException {
        if (file == null || !file.exists()) {
            return null;
        }
        return new XMLCoder().readFromFile(file);
    }

    protected void _save(File file, Values config) throws IOException {
        new XMLCoder().writeToFile(file, config);
    }
}
