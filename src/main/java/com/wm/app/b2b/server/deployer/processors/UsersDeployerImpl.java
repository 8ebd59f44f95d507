package com.wm.app.b2b.server.deployer.processors;

import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;

/**
 * The part of the users' deployer that other plug-ins call: a reference to a user that an asset
 * needs.
 */
public class UsersDeployerImpl {

    public static void addUserReference(ComponentConfig component, String user) {
        component.addReference(user, DeployerUtils.formRuntimeComponentName("ISUser", user), user, "runtime");
    }
}
