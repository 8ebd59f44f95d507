package com.wm.app.b2b.server.migrate;

/**
 * What a migration run works on: the old server's folder, the new instance's folder, the old
 * server's version, and whether the new server was installed over the old one.
 */
public class InstallationData {

    private final String srcDir;
    private final String destDir;
    private final String srcVersion;
    private final boolean overInstall;

    public InstallationData(String srcDir, String destDir, String srcVersion, boolean overInstall) {
        this.srcDir = srcDir;
        this.destDir = destDir;
        this.srcVersion = srcVersion;
        this.overInstall = overInstall;
    }

    public String getSrcDir() {
        return srcDir;
    }

    public String getDestDir() {
        return destDir;
    }

    public String getSrcVersion() {
        return srcVersion;
    }

    public boolean isOverInstall() {
        return overInstall;
    }
}
