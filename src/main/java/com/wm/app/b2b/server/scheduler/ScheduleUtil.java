package com.wm.app.b2b.server.scheduler;

/**
 * Helpers of the scheduler.
 */
public class ScheduleUtil {

    /** s cut to at most max characters; null stays null. */
    public static String truncate(String s, int max) {
        return s == null || s.length() <= max ? s : s.substring(0, max);
    }
}
