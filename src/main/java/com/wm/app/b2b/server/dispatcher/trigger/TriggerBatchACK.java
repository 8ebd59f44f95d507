package com.wm.app.b2b.server.dispatcher.trigger;

/**
 * Acknowledges a trigger's documents to their transport in batches of a size.
 */
public class TriggerBatchACK {

    private final String trigger;
    private final int size;

    public TriggerBatchACK(String trigger, int size) {
        this.trigger = trigger;
        this.size = size;
    }
}
