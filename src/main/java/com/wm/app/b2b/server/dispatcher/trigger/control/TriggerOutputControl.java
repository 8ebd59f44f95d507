package com.wm.app.b2b.server.dispatcher.trigger.control;

import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.control.ControlException;

/**
 * Counts the threads a trigger's documents run on: one for a serial trigger, up to its
 * maxConcurrentThreads for a concurrent one.
 */
public class TriggerOutputControl {

    private final Trigger trigger;
    private int active;

    public TriggerOutputControl(Trigger trigger) {
        this.trigger = trigger;
    }

    public Trigger getTrigger() {
        return trigger;
    }

    private int threads() {
        return trigger.allowsConcurrent() ? Math.max(1, trigger.getMaxConcurrentThreads()) : 1;
    }

    /** Takes a thread of the trigger if one is free. */
    public synchronized boolean tryToExecute() {
        if (active >= threads()) {
            return false;
        }
        active++;
        return true;
    }

    /** Waits for a free thread of the trigger and takes it. */
    public synchronized void prepareToExecuteUMTrigger() throws InterruptedException {
        while (active >= threads()) {
            wait();
        }
        active++;
    }

    /** Gives back a thread of the trigger. */
    public synchronized void onComplete() {
        active--;
        notifyAll();
    }

    public synchronized int getActive() throws ControlException {
        return active;
    }

    /** The capacity of the trigger's queue. */
    public int getMax() {
        return trigger.getMaxDocsPrefetch();
    }

    /** The refill level of the trigger's queue. */
    public int getMin() {
        return trigger.getMinDocsPrefetch();
    }
}
