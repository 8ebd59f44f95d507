/*
 * Gives a package's config folder under the running server's home.
 */
package com.wm.app.b2b.server;

import java.io.File;

public class ServerAPI {

    public static File getPackageConfigDir(String pkgName) {
        return Server.getResources().getPackageConfigDir(pkgName);
    }
}
