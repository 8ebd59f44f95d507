/*
 * Supplies, as a ListResourceBundle, the message patterns for messaging errors about connection
 * aliases, realm sessions, triggers and their listeners, and request-reply. Each key string equals
 * its constant's name, and {0} and {1} mark the arguments that a caller formats in.
 */
package com.wm.app.b2b.server.resources;

import java.util.ListResourceBundle;

/**
 * The texts of the messaging subsystem's errors: aliases, sessions, triggers.
 */
public class MessagingBundle extends ListResourceBundle {

    /**
     * Patterns take zero, one or two arguments; for example, TRIGGER_UNEXPECTED_ERROR takes the
     * trigger as {0} and the error text as {1}.
     */
    public static final String MISSING_REQUIRED_PARAMETER = "MISSING_REQUIRED_PARAMETER";
    public static final String TRIGGER_ALREADY_RUNNING = "TRIGGER_ALREADY_RUNNING";
    public static final String TRIGGER_UNEXPECTED_ERROR = "TRIGGER_UNEXPECTED_ERROR";
    public static final String TRIGGER_DISCONNECTED = "TRIGGER_DISCONNECTED";
    public static final String ERROR_CREATING_UM_SESSION_ATTRIBUTES = "ERROR_CREATING_UM_SESSION_ATTRIBUTES";
    public static final String ERROR_CREATING_SESSION = "ERROR_CREATING_SESSION";
    public static final String ERROR_CREATING_UM_SESSION = "ERROR_CREATING_UM_SESSION";
    public static final String UNABLE_TO_STOP_LISTENER = "UNABLE_TO_STOP_LISTENER";
    public static final String UNABLE_TO_RESUME_LISTENER = "UNABLE_TO_RESUME_LISTENER";
    public static final String REQ_REP_HANDLER_NOT_CONFIGURED = "REQ_REP_HANDLER_NOT_CONFIGURED";
    public static final String REQ_REP_HANDLER_NULL = "REQ_REP_HANDLER_NULL";
    /**
     * This pattern has no placeholder, so MessageFormat ignores any arguments passed with it.
     */
    public static final String UM_BA_NO_USER_PWD_FND = "UM_BA_NO_USER_PWD_FND";
    public static final String CANNOT_CREATE_MP_SESSION_NULL = "CANNOT_CREATE_MP_SESSION_NULL";
    /**
     * Here {0} is the number of retries, as the pattern text shows.
     */
    public static final String DISCONNECTED_FROM_UM_EX = "DISCONNECTED_FROM_UM_EX";
    public static final String UM_ADMIN_OP_FAILED = "UM_ADMIN_OP_FAILED";
    public static final String ALIAS_NOT_FOUND = "ALIAS_NOT_FOUND";
    public static final String CANNOT_CODE_DOCUMENT = "CANNOT_CODE_DOCUMENT";

    /**
     * No pattern holds an apostrophe, which MessageFormat would treat as the start of quoted text.
     */
    private static final Object[][] CONTENTS = {
            {MISSING_REQUIRED_PARAMETER, "Missing required parameter: {0}"},
            {TRIGGER_ALREADY_RUNNING, "Trigger {0} is already running"},
            {TRIGGER_UNEXPECTED_ERROR, "Unexpected error in trigger {0}: {1}"},
            {TRIGGER_DISCONNECTED, "Trigger {0} is disconnected: {1}"},
            {ERROR_CREATING_UM_SESSION_ATTRIBUTES, "Cannot create the session attributes of alias {0}: {1}"},
            {ERROR_CREATING_SESSION, "Cannot create a session: {0}"},
            {ERROR_CREATING_UM_SESSION, "Cannot open a session on the realm: {0}"},
            {UNABLE_TO_STOP_LISTENER, "Cannot stop the listener of trigger {0}: {1}"},
            {UNABLE_TO_RESUME_LISTENER, "Cannot resume the listener of trigger {0}: {1}"},
            {REQ_REP_HANDLER_NOT_CONFIGURED, "Request-reply is not enabled on alias {0}"},
            {REQ_REP_HANDLER_NULL, "Alias {0} has no request-reply handler"},
            {UM_BA_NO_USER_PWD_FND, "Basic authentication needs a user and a password"},
            {CANNOT_CREATE_MP_SESSION_NULL, "The alias has no session to share"},
            {DISCONNECTED_FROM_UM_EX, "Disconnected from the realm; retrying {0} times"},
            {UM_ADMIN_OP_FAILED, "Realm operation {0} failed: {1}"},
            {ALIAS_NOT_FOUND, "Connection alias {0} does not exist"},
            {CANNOT_CODE_DOCUMENT, "Cannot turn a document into a realm event or back: {0}"},
    };

    /**
     * Returns the shared array itself; ListResourceBundle reads it to fill its lookup table when
     * the bundle is first used.
     */
    protected Object[][] getContents() {
        return CONTENTS;
    }
}
