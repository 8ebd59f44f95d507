package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.resources.MessagingBundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The messaging connection aliases of the server by name, and which is the default. With no
 * default alias, documents and triggers stay local to the server.
 */
public class RuntimeConfiguration {

    private final Map<String, ConnectionAlias> aliases = new ConcurrentHashMap<>();
    private volatile String defaultAliasName;

    /** The default alias, or null. */
    public ConnectionAlias getDefaultConnectionAlias() throws MessagingSubsystemException {
        String name = defaultAliasName;
        return name == null ? null : getConnectionAlias(name);
    }

    public String getDefaultConnectionAliasName() {
        return defaultAliasName;
    }

    public ConnectionAlias getConnectionAlias(String name) throws MessagingSubsystemException {
        ConnectionAlias alias = aliases.get(name);
        if (alias == null) {
            throw new MessagingSubsystemException(MessagingBundle.ALIAS_NOT_FOUND, name);
        }
        return alias;
    }
}
