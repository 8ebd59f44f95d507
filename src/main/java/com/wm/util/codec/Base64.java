package com.wm.util.codec;

import java.nio.charset.StandardCharsets;

/**
 * Base64 text of bytes (RFC 2045 alphabet).
 */
public class Base64 {

    /**
     * The Base64 text of the bytes; with lineBreaks the text is cut into lines of at most 76
     * characters separated by CRLF, as in MIME. Null gives null.
     */
    public static String encode(byte[] data, boolean lineBreaks) {
        if (data == null) {
            return null;
        }
        if (!lineBreaks) {
            return java.util.Base64.getEncoder().encodeToString(data);
        }
        byte[] mime = java.util.Base64.getMimeEncoder().encode(data);
        return new String(mime, StandardCharsets.US_ASCII);
    }
}
