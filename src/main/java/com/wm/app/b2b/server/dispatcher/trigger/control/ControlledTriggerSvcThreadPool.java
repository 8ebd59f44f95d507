package com.wm.app.b2b.server.dispatcher.trigger.control;

import com.wm.app.b2b.server.ServerThread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The threads that run triggers' services: server threads, created as needed and reused. Each
 * trigger's own limit is kept by its TriggerOutputControl.
 */
public class ControlledTriggerSvcThreadPool {

    private static final ControlledTriggerSvcThreadPool INSTANCE = new ControlledTriggerSvcThreadPool();

    private final AtomicInteger count = new AtomicInteger();
    private final ExecutorService executor = Executors.newCachedThreadPool(
            r -> new ServerThread(r, "TriggerThread-" + count.incrementAndGet()));

    public static ControlledTriggerSvcThreadPool getInstance() {
        return INSTANCE;
    }

    /** Runs the target on a thread of the pool; the target calls onComplete when it ends. */
    public void runTarget(Runnable target) {
        executor.execute(target);
    }

    /** Called by each target when it ends; the executor takes its thread back by itself. */
    public void onComplete() {
    }
}
