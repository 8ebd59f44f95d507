package com.wm.app.b2b.server.quiesce.framework;

/**
 * Tells whether the server is in quiesce mode, where it runs only the work enabled for it. This
 * server has no way into quiesce mode, so it never is.
 */
public class QuiesceModeManager {

    private static final QuiesceModeManager INSTANCE = new QuiesceModeManager();

    public static QuiesceModeManager getInstance() {
        return INSTANCE;
    }

    public boolean isQuiesceMode() {
        return false;
    }
}
