package com.wm.app.b2b.server;

import com.wm.util.LocalizedException;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up message texts in the server's resource bundles. A missing bundle or key never fails:
 * the key and its arguments stand in for the text.
 */
public class BundleUtil {

    /** The bundle of that class name for the default locale, or null when there is none. */
    public static ResourceBundle getBundle(String className) {
        try {
            return ResourceBundle.getBundle(className);
        } catch (MissingResourceException | NullPointerException e) {
            return null;
        }
    }

    public static String getString(ResourceBundle bundle, String key) {
        return getString(bundle, key, null);
    }

    /** The text of key in the bundle, with its {n} placeholders filled from args. */
    public static String getString(ResourceBundle bundle, String key, Object[] args) {
        return LocalizedException.format(bundle, key, args);
    }
}
