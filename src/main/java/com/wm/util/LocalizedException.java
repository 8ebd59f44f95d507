package com.wm.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * An exception whose message is the text of a key in a resource bundle class, formatted with its
 * arguments. A key the bundle lacks gives the key and the arguments.
 */
public class LocalizedException extends Exception {

    private static final long serialVersionUID = 1L;

    private final Class<?> bundle;
    private final String key;
    private final String sourceId;
    private final Object[] args;

    public LocalizedException(Class<?> bundle, String key, String sourceId, Object... args) {
        super(key);
        this.bundle = bundle;
        this.key = key;
        this.sourceId = sourceId;
        this.args = args;
    }

    public LocalizedException(Throwable cause) {
        super(cause);
        this.bundle = null;
        this.key = null;
        this.sourceId = null;
        this.args = null;
    }

    public String getKey() {
        return key;
    }

    public String getSourceId() {
        return sourceId;
    }

    public Object[] getArgs() {
        return args;
    }

    @Override
    public String getMessage() {
        return getLocalizedMessage(Locale.getDefault());
    }

    @Override
    public String getLocalizedMessage() {
        return getMessage();
    }

    public String getLocalizedMessage(Locale locale) {
        if (bundle == null) {
            return super.getMessage();
        }
        return format(bundle, key, locale, args);
    }

    /** The text of key in the bundle class, formatted with args. */
    public static String format(Class<?> bundle, String key, Locale locale, Object... args) {
        ResourceBundle rb;
        try {
            rb = ResourceBundle.getBundle(bundle.getName(), locale);
        } catch (MissingResourceException e) {
            rb = null;
        }
        return format(rb, key, args);
    }

    /** The text of key in the bundle formatted with args; the key and the args when it has none. */
    public static String format(ResourceBundle bundle, String key, Object[] args) {
        String text;
        try {
            text = bundle.getString(key);
        } catch (MissingResourceException | NullPointerException e) {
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
