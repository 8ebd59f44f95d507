package com.wm.app.b2b.server.deployer.utils;

import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.passman.PasswordManagerException;
import com.wm.util.security.WmSecureString;

/**
 * Names of components and the reading of deployable settings.
 */
public class DeployerUtils {

    /** The name of a runtime asset: its type and name, "URLAlias:a". */
    public static String formRuntimeComponentName(String type, String name) {
        return type + ":" + name;
    }

    /** The name of a design asset, a namespace node: its full name. */
    public static String formComponentName(String name) {
        return name;
    }

    /** The secret kept under the handle in the server's password store, or null. */
    public static String retrievePasswordFromHandle(String handle) throws PasswordManagerException {
        WmSecureString secret = OutboundPasswordManager.retrievePassword(handle);
        return secret == null ? null : secret.toString();
    }

    /**
     * The composite's value of compositeKey when it has a non-blank one, which applies to all its
     * components; else the component's value of componentKey, or null.
     */
    public static String resolveCompositeComponentProperty(String compositeKey, String componentKey,
            CompositeConfig composite, ComponentConfig component) {
        PropertyConfig p = composite == null ? null : composite.getProperty(compositeKey);
        if (p != null && p.getValue() != null && p.getValue().trim().length() > 0) {
            return p.getValue();
        }
        p = component == null ? null : component.getProperty(componentKey);
        return p == null ? null : p.getValue();
    }
}
