/*
 * Holds the single text for a call to a service the server does not know, with {0} standing for
 * that service's name.
 */
package com.wm.app.b2b.server.resources;

import java.util.ListResourceBundle;

public class UnknownServiceExceptionBundle extends ListResourceBundle {

    public static final String UNKNOWN_SERVICE = "UNKNOWN_SERVICE";

    private static final Object[][] CONTENTS = {
            {UNKNOWN_SERVICE, "Unknown service {0}"},
    };

    protected Object[][] getContents() {
        return CONTENTS;
    }
}
