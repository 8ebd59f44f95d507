package com.zallador.g11n.util;

/**
 * The globalization context a session runs in. getDefault gives the server's own, which follows
 * the JVM's locale settings; it is the one context there is.
 */
public final class iContext {

    private static final iContext DEFAULT = new iContext();

    private iContext() {
    }

    public static iContext getDefault() {
        return DEFAULT;
    }
}
