package com.wm.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A server failure whose message is the text of a key in a resource bundle class, formatted with
 * its arguments. When the bundle lacks the key, the default text given is used instead.
 */
public class ServerException extends LocalizedException {

    private static final long serialVersionUID = 1L;

    private final Class<?> bundle;
    private final String dflt;

    public ServerException(Class<?> bundle, String key, String dflt, Object[] args) {
        super(bundle, key, null, args);
        this.bundle = bundle;
        this.dflt = dflt;
    }

    @Override
    public String getLocalizedMessage(Locale locale) {
        if (dflt != null && dflt.length() > 0 && !bundleHasKey(locale)) {
            Object[] args = getArgs();
            return args == null || args.length == 0 ? dflt : MessageFormat.format(dflt, args);
        }
        return super.getLocalizedMessage(locale);
    }

    private boolean bundleHasKey(Locale locale) {
        try {
            return bundle != null && getKey() != null
                    && ResourceBundle.getBundle(bundle.getName(), locale).containsKey(getKey());
        } catch (MissingResourceException e) {
            return false;
        }
    }
}
