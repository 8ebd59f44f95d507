package com.wm.util;

public class Trace {

    /** The date format of log lines. */
    public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss z";
}
