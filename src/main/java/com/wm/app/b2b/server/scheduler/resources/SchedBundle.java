/*
 * Holds the scheduler's message texts under keys built from numeric codes by
 * getBundleCodeAsString, so code and bundle share one key format.
 */
package com.wm.app.b2b.server.scheduler.resources;

import java.util.ListResourceBundle;

/**
 * The messages of the scheduler, by code.
 */
public class SchedBundle extends ListResourceBundle {

    /**
     * The keys are computed while the class initializes, so each entry's key is exactly the string
     * a caller gets from getBundleCodeAsString for the same code.
     */
    private static final Object[][] CONTENTS = {
            {getBundleCodeAsString(21), "Unknown database type: {0}"},
            {getBundleCodeAsString(22), "The connection pool of the functional alias ISInternal is not available"},
            {getBundleCodeAsString(23), "No connection to the scheduler database"},
            {getBundleCodeAsString(24), "Dependency checking is not enabled"},
            {getBundleCodeAsString(25), "The service of the task has unresolved references: {0}"},
            {getBundleCodeAsString(26), "User {0} is disabled"},
            {getBundleCodeAsString(27), "User {0} does not exist"},
            {getBundleCodeAsString(28), "The last run of the task did not complete"},
            {getBundleCodeAsString(29), "The scheduler thread throttle is reached ({0} tasks running)"},
            {getBundleCodeAsString(31), "Invalid target: {0}"},
            {getBundleCodeAsString(32), "Task {0} not found"},
            {getBundleCodeAsString(34), "Service {0} does not exist"},
    };

    /** The key of the message of that code, such as "ISS.0137.0021". */
    public static String getBundleCodeAsString(int code) {
        // Pads the code to four digits: 21 gives "ISS.0137.0021" and 7 gives "ISS.0137.0007". A
        // code of five or more digits is printed in full, so its key is longer.
        return String.format("ISS.0137.%04d", code);
    }

    /**
     * ListResourceBundle calls this to load the pairs above.
     */
    @Override
    protected Object[][] getContents() {
        return CONTENTS;
    }
}
