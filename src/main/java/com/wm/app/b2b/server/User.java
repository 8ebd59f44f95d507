package com.wm.app.b2b.server;

/**
 * A user of the server.
 */
public class User {

    private final String name;
    private final boolean enabled;

    /** An enabled user of that name. */
    public User(String name) {
        this(name, true);
    }

    public User(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    /** Whether the user may run services. */
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        return name;
    }
}
