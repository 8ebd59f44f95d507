package com.wm.app.b2b.server;

import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Date;

/**
 * The server's audit lines. Security events are written to the server log when
 * watt.server.audit.security.enabled is true; errors of the server's own work go to the server
 * log; failed services whose error audit is on get a line in logs/audit.log.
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

    public static void errorLog(Throwable t) {
        Server.logError(t);
    }

    /** The id of this server in shared records: host:port. */
    public static String getAuditServerId() {
        String host;
        try {
            host = Config.getLocalHost().getHostName();
        } catch (IOException e) {
            host = "localhost";
        }
        return host + ":" + Config.getProperty("5555", "watt.server.port");
    }

    /** Writes the audit record of a failed service. */
    public static void logServiceError(BaseService svc, Throwable error) throws IOException {
        File file = new File(Server.getResources().getLogDir(), "audit.log");
        try (Writer w = new FileWriter(file, true)) {
            w.write(new Date() + " " + svc.getNSName() + " failed: " + error + System.lineSeparator());
        }
    }
}
