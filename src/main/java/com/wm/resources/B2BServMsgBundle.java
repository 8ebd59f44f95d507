/*
 * Supplies the patterns that JournalLogger looks up for facility 70. JournalLogger builds the key
 * from the facility and the minor number, then formats the pattern with the log call's arguments
 * through MessageFormat.
 */
package com.wm.resources;

import java.util.ListResourceBundle;

/**
 * Texts of the server's log messages about its ports (facility 70), keyed "facility.minor".
 */
public class B2BServMsgBundle extends ListResourceBundle {

    /**
     * The minor numbers jump from 13 to 30. A minor with no row here makes JournalLogger write
     * only the bare arguments. Example: logError(12, 70, "p1") writes "The port p1 is disabled".
     */
    private static final Object[][] CONTENTS = {
            {"70.1", "No ports are configured for listener manager {0}"},
            {"70.2", "No listener factory for the {0} port {1}"},
            {"70.3", "Cannot create the {0} port {1}: {2}"},
            {"70.4", "Cannot read the listener configuration"},
            {"70.5", "Cannot read {0}: {1}"},
            {"70.6", "Cannot write the listener configuration"},
            {"70.7", "Cannot write {0}: {1}"},
            {"70.8", "Cannot add the port {0}"},
            {"70.9", "Cannot save the configuration of the port {0}"},
            {"70.10", "Cannot remove the port {0} from the configuration"},
            {"70.11", "Starting the ports of {0}"},
            {"70.12", "The port {0} is disabled"},
            {"70.13", "The port {0} did not start: {1}"},
            {"70.30", "The {0} port {1} is not loaded: its alias {2} is already used by another port"},
    };

    protected Object[][] getContents() {
        return CONTENTS;
    }
}
