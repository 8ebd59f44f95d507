package com.wm.app.b2b.server;

import com.wm.util.Config;
import com.wm.util.JournalLogger;

/**
 * The server's audit lines. Security events are written to the server log when
 * watt.server.audit.security.enabled is true.
 */
public class AuditLogManager {

    public static boolean isSecurityLogEnabled() {
        return Config.getBooleanProperty(false, "watt.server.audit.security.enabled");
    }

    /** One line: "SECURITY", the event type, its id, its result and the arguments. */
    public static void securityLog(String type, String id, String result, Object[] args) {
        StringBuilder sb = new StringBuilder("SECURITY ").append(type).append(' ').append(id).append(' ').append(result);
        if (args != null) {
            for (Object arg : args) {
                sb.append(' ').append(arg);
            }
        }
        JournalLogger.logInfo(0, 0, sb.toString());
    }
}
