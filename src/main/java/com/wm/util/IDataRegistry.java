package com.wm.util;

import com.wm.util.coder.Coder;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * A set of named values kept in one file in the form of a coder (such as the SFTP alias files):
 * it loads the file when made, and writeToFile writes back what was put.
 */
public class IDataRegistry {

    private final File file;
    private final Coder coder;
    private final Values data;

    /** Binds the registry to the file and loads it, when it exists. */
    public IDataRegistry(String path, Coder coder) throws IOException {
        this.file = new File(path);
        this.coder = coder;
        Values loaded = file.isFile() ? coder.readFromFile(file) : null;
        this.data = loaded == null ? new Values() : loaded;
    }

    public synchronized Object get(String key) {
        return data.get(key);
    }

    public synchronized void put(String key, Object value) {
        data.put(key, value);
    }

    /** Writes all the values to the file; a failure is thrown as an UncheckedIOException. */
    public synchronized void writeToFile() {
        try {
            coder.writeToFile(file, data);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write " + file, e);
        }
    }
}
