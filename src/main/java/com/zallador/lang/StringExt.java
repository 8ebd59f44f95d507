/*
 * Tests a string for emptiness, counting null as empty too.
 */
package com.zallador.lang;

public class StringExt {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
