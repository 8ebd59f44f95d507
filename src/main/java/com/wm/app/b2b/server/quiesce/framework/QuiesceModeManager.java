package com.wm.app.b2b.server.quiesce.framework;

/**
 * Tells whether the server is in quiesce mode, where it runs only the work enabled for it, and
 * the key of the port kept open then. This server has no way into quiesce mode, so it never is.
 */
public class QuiesceModeManager {

    private static final QuiesceModeManager INSTANCE = new QuiesceModeManager();

    public static QuiesceModeManager getInstance() {
        return INSTANCE;
    }

    public boolean isQuiesceMode() {
        return false;
    }

    /** The listener key of the port that stays open in quiesce mode; none here. */
    public String getQuiescePort() {
        return null;
    }
}
