package com.wm.app.b2b.server.invoke;

/**
 * Told when the services it depends on are being redeployed while the server runs.
 */
public interface HotDeploymentLifecycleHandler {

    void hotDeploymentStarted();

    void hotDeploymentEnded();

    void hotDeploymentCancelled();
}
