package com.wm.util;

/**
 * Small String helpers.
 */
public class Strings {

    /** True for null or "". */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** The two strings one after the other; a null part counts as "null", as with +. */
    public static String cat(String a, String b) {
        return new StringBuilder().append(a).append(b).toString();
    }

    /** The three strings one after the other; a null part counts as "null", as with +. */
    public static String cat(String a, String b, String c) {
        return new StringBuilder().append(a).append(b).append(c).toString();
    }
}
