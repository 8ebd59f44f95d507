/*
 * Holds the two proxy error messages. Each {0} takes the proxy alias. Callers look the texts up
 * through ResourceBundle by these key constants.
 */
package com.wm.net.resources;

import java.util.ListResourceBundle;

/**
 * The messages of NetException.
 */
public class NetExceptionBundle extends ListResourceBundle {

    public static final String PROXY_INVALID = "PROXY_INVALID";
    public static final String PROXY_DISABLED = "PROXY_DISABLED";

    private static final Object[][] CONTENTS = {
            {PROXY_INVALID, "Proxy alias {0} does not exist or has an unknown protocol."},
            {PROXY_DISABLED, "Proxy alias {0} is disabled."},
    };

    /**
     * ListResourceBundle builds its lookup table from this array of key and pattern rows.
     */
    protected Object[][] getContents() {
        return CONTENTS;
    }
}
