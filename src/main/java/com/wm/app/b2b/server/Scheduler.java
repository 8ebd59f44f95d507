package com.wm.app.b2b.server;

import java.util.Timer;

/**
 * The server's timer for light periodic work. Setting it up is cheap and may be repeated, so
 * offline tools do it too.
 */
public class Scheduler {

    private static Timer timer;

    public static synchronized void init() {
        if (timer == null) {
            timer = new Timer("Scheduler", true);
        }
    }
}
