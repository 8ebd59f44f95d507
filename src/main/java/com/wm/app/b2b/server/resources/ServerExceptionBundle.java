/*
 * Supplies the English texts for the server's listener-registration errors as a
 * ListResourceBundle, looked up by the key constants declared below.
 */
package com.wm.app.b2b.server.resources;

import java.util.ListResourceBundle;

/**
 * Texts of the server's exceptions about its ports.
 */
public class ServerExceptionBundle extends ListResourceBundle {

    /**
     * Each key equals its constant's name, so callers pass the constant and the bundle finds the
     * text under the same string.
     */
    public static final String REG_FACT_WITH_INVALID_KEY = "REG_FACT_WITH_INVALID_KEY";
    public static final String REG_LISTENER_WITH_INVALID_KEY = "REG_LISTENER_WITH_INVALID_KEY";
    /**
     * {0} is a MessageFormat-style placeholder, filled with the key under which a listener already
     * exists.
     */
    public static final String LISTENER_REGED_WITH_KEY = "LISTENER_REGED_WITH_KEY";
    public static final String FAILED_UPDATE_LISTENER_CONFIG = "FAILED_UPDATE_LISTENER_CONFIG";
    public static final String COULD_NOT_UPDATE_CONFIG = "COULD_NOT_UPDATE_CONFIG";

    /**
     * Key-text pairs that ListResourceBundle reads through getContents.
     */
    private static final Object[][] CONTENTS = {
            {REG_FACT_WITH_INVALID_KEY, "Cannot register a listener factory without a key"},
            {REG_LISTENER_WITH_INVALID_KEY, "Cannot register a listener without a key"},
            {LISTENER_REGED_WITH_KEY, "A listener is already registered with key {0}"},
            {FAILED_UPDATE_LISTENER_CONFIG, "Failed to update the listener configuration"},
            {COULD_NOT_UPDATE_CONFIG, "Could not update the listener configuration"},
    };

    /**
     * Gives the shared static array itself, without a copy.
     */
    protected Object[][] getContents() {
        return CONTENTS;
    }
}
