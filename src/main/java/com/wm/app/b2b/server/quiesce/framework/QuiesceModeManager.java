package com.wm.app.b2b.server.quiesce.framework;

/**
 * Whether the server runs in quiesce mode, and the key of the port kept open then. The server
 * starts in normal mode.
 */
public class QuiesceModeManager {

    private static final QuiesceModeManager INSTANCE = new QuiesceModeManager();

    private volatile boolean quiesceMode;
    private volatile String quiescePort;

    public static QuiesceModeManager getInstance() {
        return INSTANCE;
    }

    public boolean isQuiesceMode() {
        return quiesceMode;
    }

    /** The listener key of the port that stays open in quiesce mode. */
    public String getQuiescePort() {
        return quiescePort;
    }
}
