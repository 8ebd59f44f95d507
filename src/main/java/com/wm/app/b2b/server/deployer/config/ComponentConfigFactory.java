package com.wm.app.b2b.server.deployer.config;

/**
 * Makes the components that deployer plug-ins extract.
 */
public class ComponentConfigFactory {

    public static ComponentConfig createComponentConfig(String name, String type) {
        return new ComponentConfig(name, type);
    }
}
