package com.wm.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.StandardCopyOption;

/**
 * Copies and removes files and folder trees.
 */
public class FileUtil {

    /**
     * Copies a file, or a folder with everything under it, to dest, replacing files of the same
     * name and making the folders that are missing.
     */
    public static void copyTo(File src, File dest) throws IOException {
        if (src.isDirectory()) {
            if (!dest.isDirectory() && !dest.mkdirs()) {
                throw new IOException("Cannot create folder " + dest);
            }
            File[] children = src.listFiles();
            if (children == null) {
                throw new IOException("Cannot list folder " + src);
            }
            for (File child : children) {
                copyTo(child, new File(dest, child.getName()));
            }
        } else {
            File dir = dest.getAbsoluteFile().getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create folder " + dir);
            }
            java.nio.file.Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.COPY_ATTRIBUTES);
        }
    }

    /**
     * Deletes a file or a folder; with recursive, a folder's content goes first (a link to a
     * folder is removed, not followed). Returns whether nothing is left at that path.
     */
    public static boolean rmDir(File file, boolean recursive) {
        if (recursive && file.isDirectory() && !java.nio.file.Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    rmDir(child, true);
                }
            }
        }
        return file.delete() || !file.exists();
    }
}
