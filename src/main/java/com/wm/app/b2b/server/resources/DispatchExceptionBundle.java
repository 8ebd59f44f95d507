/*
 * Supplies the dispatcher's error message patterns as a ListResourceBundle, each under a key equal
 * to its constant's name. The {0} and {1} marks are java.text.MessageFormat placeholders for the
 * document type, trigger or condition named in the error.
 */
package com.wm.app.b2b.server.resources;

import java.util.ListResourceBundle;

/**
 * The texts of the dispatcher's errors: triggers, document types, joins and trigger stores.
 */
public class DispatchExceptionBundle extends ListResourceBundle {

    /**
     * Each key string equals the constant's name, so looking up by the constant or by its literal
     * text finds the same pattern.
     */
    public static final String JOIN_NULL_ACTIVATION = "JOIN_NULL_ACTIVATION";
    public static final String NO_PUBRECORD = "NO_PUBRECORD";
    public static final String NOT_PUB_RECORD = "NOT_PUB_RECORD";
    public static final String INVALID_DISPATCHER_MESSAGE = "INVALID_DISPATCHER_MESSAGE";
    public static final String INVALID_TRIGGER_DUPLICATE_CONDITION_NAMES = "INVALID_TRIGGER_DUPLICATE_CONDITION_NAMES";
    public static final String INVALID_TRIGGER_INVALID_TRIGGER_INVALID_JOIN_CONDITION = "INVALID_TRIGGER_INVALID_TRIGGER_INVALID_JOIN_CONDITION";
    public static final String INVALID_TRIGGER_FILTER_MISMATCH = "INVALID_TRIGGER_FILTER_MISMATCH";
    public static final String INVALID_TRIGGER_MIXED_ALIASES = "INVALID_TRIGGER_MIXED_ALIASES";
    public static final String TRIGGER_STORE_FULL = "TRIGGER_STORE_FULL";

    /**
     * Rows of key and pattern; asking getString for a key absent here throws
     * MissingResourceException.
     */
    private static final Object[][] CONTENTS = {
            {JOIN_NULL_ACTIVATION, "Document of type {0} has no activation and cannot take part in a join"},
            {NO_PUBRECORD, "Document type {0} does not exist"},
            {NOT_PUB_RECORD, "Document type {0} is not publishable"},
            {INVALID_DISPATCHER_MESSAGE, "Invalid document: {0}"},
            {INVALID_TRIGGER_DUPLICATE_CONDITION_NAMES, "Trigger {0} has more than one condition named {1}"},
            {INVALID_TRIGGER_INVALID_TRIGGER_INVALID_JOIN_CONDITION, "Join condition {0} is not valid"},
            {INVALID_TRIGGER_FILTER_MISMATCH, "Document type {0} has different filters in the conditions of the trigger"},
            {INVALID_TRIGGER_MIXED_ALIASES, "The document types of trigger {0} use different connection aliases"},
            {TRIGGER_STORE_FULL, "The store of trigger {0} is full"},
    };

    /**
     * ListResourceBundle calls this when the bundle is first used and builds its lookup table from
     * the rows.
     */
    protected Object[][] getContents() {
        return CONTENTS;
    }
}
