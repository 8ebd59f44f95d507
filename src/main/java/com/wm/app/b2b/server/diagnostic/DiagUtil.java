package com.wm.app.b2b.server.diagnostic;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Helpers that describe failures for the logs and the task records.
 */
public class DiagUtil {

    /** The stack trace of t as text. */
    public static String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
