package com.wm.app.b2b.server;

import com.wm.util.Config;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Date;

/**
 * The server's audit: errors of its own work go to the server log; failed services whose error
 * audit is on get a line in logs/audit.log.
 */
public class AuditLogManager {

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
