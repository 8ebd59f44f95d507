package com.wm.app.b2b.server.deployer;

/**
 * A deployer plug-in could not extract or deploy an asset.
 */
public class DeployerException extends Exception {

    private static final long serialVersionUID = 1L;

    public DeployerException(String message) {
        super(message);
    }

    public DeployerException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
