package com.wm.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Reads and writes whole files.
 */
public class Files {

    /** All the bytes of the file. */
    public static byte[] readFully(File file) throws IOException {
        return java.nio.file.Files.readAllBytes(file.toPath());
    }

    /** Writes the file whole with these bytes, replacing what it held. */
    public static void write(File file, byte[] bytes) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }
}
