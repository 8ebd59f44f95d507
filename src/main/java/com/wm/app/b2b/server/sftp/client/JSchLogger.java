/*
 * Adapts JSch's logging interface to the server's JournalLogger by turning JSch's numeric level
 * into a journal severity, both for the check and for the logged message.
 */
package com.wm.app.b2b.server.sftp.client;

import com.jcraft.jsch.Logger;
import com.wm.util.JournalLogger;

/**
 * Sends the messages of JSch to the server log.
 */
public class JSchLogger implements Logger {

    /**
     * Indexed by JSch level: 0 DEBUG, 1 INFO, 2 WARN, 3 ERROR, 4 FATAL.
     */
    private static final int[] SEVERITY = {JournalLogger.DEBUG, JournalLogger.INFO, JournalLogger.WARNING,
            JournalLogger.ERROR, JournalLogger.CRITICAL};

    public boolean isEnabled(int level) {
        return severity(level) <= JournalLogger.getLevel();
    }

    public void log(int level, String message) {
        // The "JSch: " prefix sets these lines apart from the server's own messages.
        JournalLogger.log(0, 64, severity(level), new Object[] {"JSch: " + message});
    }

    private static int severity(int level) {
        // Clamps the level into 0 to 4 before indexing, so 7 maps to CRITICAL and -1 to DEBUG
        // instead of overrunning the array.
        return SEVERITY[Math.min(Math.max(level, DEBUG), FATAL)];
    }
}
