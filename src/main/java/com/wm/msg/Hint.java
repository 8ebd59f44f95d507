package com.wm.msg;

/**
 * A hint a filter carries, changing how its condition matches.
 */
public enum Hint {
    /** The document type alone satisfies the condition; the filter is not evaluated. */
    DeadLetterQueue_TRUE,
    /** Documents delivered to the trigger (with an _env/destId) are filtered like the others. */
    IncludeDeliver_TRUE
}
