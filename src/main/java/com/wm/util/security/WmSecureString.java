package com.wm.util.security;

/**
 * A secret held in memory; toString gives the clear text.
 */
public class WmSecureString {

    private final char[] value;

    public WmSecureString(String value) {
        this.value = value == null ? new char[0] : value.toCharArray();
    }

    public char[] toCharArray() {
        return value.clone();
    }

    @Override
    public String toString() {
        return new String(value);
    }
}
