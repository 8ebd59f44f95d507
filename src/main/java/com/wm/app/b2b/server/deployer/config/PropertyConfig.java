package com.wm.app.b2b.server.deployer.config;

/**
 * A deployable property of a component: its name, value and display name; a secure one holds a
 * secret.
 */
public class PropertyConfig {

    private final String name;
    private final String value;
    private final String displayName;
    private boolean secure;

    public PropertyConfig(String name, String value, String displayName) {
        this.name = name;
        this.value = value;
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }
}
