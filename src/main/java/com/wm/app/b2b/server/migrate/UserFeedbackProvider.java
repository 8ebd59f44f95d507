package com.wm.app.b2b.server.migrate;

/**
 * The console side of a migration run: the installations the user named on the command line.
 */
public class UserFeedbackProvider {

    private final InstallationData installationData;

    public UserFeedbackProvider(InstallationData installationData) {
        this.installationData = installationData;
    }

    public InstallationData getInstallationData() {
        return installationData;
    }
}
