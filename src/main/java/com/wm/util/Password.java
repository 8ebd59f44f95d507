package com.wm.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A password kept in the encoded form of older configuration files: the Base64 text of its UTF-8
 * bytes.
 */
public class Password {

    private String clear;

    public Password(String clearPasswd) {
        this.clear = clearPasswd;
    }

    /** Takes the password in its encoded form. */
    public void setPasswd(String encoded) {
        clear = encoded == null ? null : new String(Base64.getMimeDecoder().decode(encoded), StandardCharsets.UTF_8);
    }

    public String getClearPasswd() {
        return clear;
    }
}
