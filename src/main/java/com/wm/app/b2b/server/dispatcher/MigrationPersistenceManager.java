package com.wm.app.b2b.server.dispatcher;

/**
 * Copies documents kept by an earlier store of the server into the trigger queues at start. The
 * trigger stores of this server live in memory only, so there is never an earlier store to copy.
 */
public class MigrationPersistenceManager {

    public static void copyToQueues() {
    }
}
