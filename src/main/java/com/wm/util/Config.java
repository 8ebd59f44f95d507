package com.wm.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The server's settings: a view on the System properties, into which the start loads server.cnf.
 * The getters take the default first.
 */
public class Config {

    public static String getProperty(String key) {
        return System.getProperty(key);
    }

    public static String getProperty(String defaultValue, String key) {
        String v = System.getProperty(key);
        return v == null ? defaultValue : v;
    }

    public static boolean getBooleanProperty(boolean defaultValue, String key) {
        String v = System.getProperty(key);
        return v == null || v.trim().length() == 0 ? defaultValue : Boolean.parseBoolean(v.trim());
    }

    public static int getIntProperty(int defaultValue, String key) {
        try {
            return Integer.parseInt(System.getProperty(key, "").trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** A null value removes the setting. */
    public static void setProperty(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    public static InetAddress getLocalHost() throws UnknownHostException {
        return InetAddress.getLocalHost();
    }
}
