package com.wm.app.b2b.server.dispatcher.trigger.control;

import com.wm.app.b2b.server.ThreadManager;

/**
 * Runs triggers' services on the server's thread pool (server threads). Each trigger's own limit
 * is kept by its TriggerOutputControl.
 */
public class ControlledTriggerSvcThreadPool {

    private static final ControlledTriggerSvcThreadPool INSTANCE = new ControlledTriggerSvcThreadPool();

    public static ControlledTriggerSvcThreadPool getInstance() {
        return INSTANCE;
    }

    /**
     * Runs the target on a server thread, waiting up to 30 s for a free one (else
     * ISRuntimeException); the target calls onComplete when it ends.
     */
    public void runTarget(Runnable target) {
        ThreadManager.runTarget(target, 30000);
    }

    /** Called by each target when it ends; the server's pool takes its thread back by itself. */
    public void onComplete() {
    }
}
