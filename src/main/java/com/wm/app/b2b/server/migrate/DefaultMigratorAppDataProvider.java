package com.wm.app.b2b.server.migrate;

import java.io.File;

/**
 * What the migration tool knows of the product it migrates; a product's provider extends it.
 */
public class DefaultMigratorAppDataProvider {

    public DefaultMigratorAppDataProvider() {
    }

    /** Whether the path is a folder that a migration can read from. */
    public boolean isValidProductSrcDir(String path) {
        return new File(path).isDirectory();
    }
}
