package com.webmethods.core.util;

/**
 * Checks on String content.
 */
public class StringUtils {

    /** True for null, "" or only white space. */
    public static boolean isBlank(String s) {
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                if (!Character.isWhitespace(s.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }
}
