package com.wm.util.text;

/**
 * String helpers for building text out of lists.
 */
public class Strings {

    /**
     * The parts joined with the separator between them: {"en", "de"} and " " give "en de". A null
     * array gives null; a null part counts as "null".
     */
    public static String cat(String[] parts, String separator) {
        if (parts == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0 && separator != null) {
                sb.append(separator);
            }
            sb.append(parts[i]);
        }
        return sb.toString();
    }
}
