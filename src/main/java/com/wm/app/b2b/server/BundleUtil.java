package com.wm.app.b2b.server;

import java.text.MessageFormat;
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
        String text = null;
        if (bundle != null && key != null) {
            try {
                text = bundle.getString(key);
            } catch (MissingResourceException e) {
                text = null;
            }
        }
        if (text == null) {
            StringBuilder sb = new StringBuilder(String.valueOf(key));
            if (args != null) {
                for (Object a : args) {
                    sb.append(' ').append(a);
                }
            }
            return sb.toString();
        }
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
