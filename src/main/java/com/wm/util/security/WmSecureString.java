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

    /** The clear text in UTF-8. */
    public byte[] toByteArray() {
        return toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return new String(value);
    }
}
