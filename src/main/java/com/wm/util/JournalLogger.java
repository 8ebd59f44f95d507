package com.wm.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The server log: one line per call to logs/server.log (once the start opened it) and to
 * standard error, with the time, the severity, "facility.minor" and the arguments, or the text of
 * that key where a message bundle of the facility holds one. Severity: 0 critical, 1 error,
 * 2 warning, 3 info, 4 and more debug; lines above the level of watt.debug.level are left out.
 */
public class JournalLogger {

    public static final int CRITICAL = 0;
    public static final int ERROR = 1;
    public static final int WARNING = 2;
    public static final int INFO = 3;
    public static final int DEBUG = 4;

    private static final String[] SEVERITY = {"C", "E", "W", "I", "D"};

    /** The message bundles of the project, by facility. */
    private static final String[][] FACILITY_BUNDLES = {
            {"138", "com.zallador.is.metadata.resources.APMessageBundle"},
            {"70", "com.wm.resources.B2BServMsgBundle"},
    };

    private static PrintStream logFile;

    /** Opens the log file; lines are appended to it from now on. */
    public static synchronized void init(File file) throws IOException {
        close();
        file.getParentFile().mkdirs();
        logFile = new PrintStream(new FileOutputStream(file, true), true, "UTF-8");
    }

    public static synchronized void close() {
        if (logFile != null) {
            logFile.close();
            logFile = null;
        }
    }

    /** The level of watt.debug.level: a number or Critical, Error, Warn, Info, Debug, Trace. */
    public static int getLevel() {
        String level = Config.getProperty("Info", "watt.debug.level").trim();
        switch (level.toLowerCase()) {
            case "off":
            case "fatal":
            case "critical":
                return CRITICAL;
            case "error":
                return ERROR;
            case "warn":
            case "warning":
                return WARNING;
            case "info":
                return INFO;
            case "debug":
                return DEBUG;
            case "trace":
                return 10;
            default:
                try {
                    return Integer.parseInt(level);
                } catch (NumberFormatException e) {
                    return INFO;
                }
        }
    }

    /** Debug-plus lines are debug lines: their level counts from DEBUG up. */
    public static boolean isLogEnabledDebugPlus(int level, int minor, int facility) {
        return Math.max(level, DEBUG) <= getLevel();
    }

    public static void log(int minor, int facility, Object... args) {
        write(minor, facility, INFO, args);
    }

    public static void log(int minor, int facility, int severity, Object... args) {
        write(minor, facility, severity, args);
    }

    private static void write(int minor, int facility, int severity, Object[] args) {
        if (severity > getLevel()) {
            return;
        }
        String line = new SimpleDateFormat(Trace.DEFAULT_DATE_FORMAT).format(new Date())
                + " [" + SEVERITY[Math.min(Math.max(severity, 0), DEBUG)] + "] "
                + facility + "." + minor + " " + text(minor, facility, args);
        synchronized (JournalLogger.class) {
            if (logFile != null) {
                logFile.println(line);
            }
        }
        System.err.println(line);
    }

    public static void logCritical(int minor, int facility, Object... args) {
        write(minor, facility, CRITICAL, args);
    }

    public static void logError(int minor, int facility, Object... args) {
        write(minor, facility, ERROR, args);
    }

    public static void logWarning(int minor, int facility, Object... args) {
        write(minor, facility, WARNING, args);
    }

    public static void logInfo(int minor, int facility, Object... args) {
        write(minor, facility, INFO, args);
    }

    public static void logDebug(int minor, int facility, Object... args) {
        write(minor, facility, DEBUG, args);
    }

    public static void logDebugPlus(int minor, int facility) {
        write(minor, facility, DEBUG, null);
    }

    public static void logDebugPlus(int minor, int facility, String arg) {
        write(minor, facility, DEBUG, new Object[] {arg});
    }

    public static void logDebugPlus(int level, int minor, int facility, Object... args) {
        write(minor, facility, Math.max(level, DEBUG), args);
    }

    /** The bundle text of "facility.minor" formatted with args, else the arguments. */
    private static String text(int minor, int facility, Object[] args) {
        for (String[] fb : FACILITY_BUNDLES) {
            if (fb[0].equals(String.valueOf(facility))) {
                try {
                    String format = ResourceBundle.getBundle(fb[1]).getString(facility + "." + minor);
                    return MessageFormat.format(format, args == null ? new Object[0] : args);
                } catch (MissingResourceException e) {
                    break;
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        if (args != null) {
            for (Object a : args) {
                sb.append(sb.length() == 0 ? "" : " ").append(a);
            }
        }
        return sb.toString();
    }
}
