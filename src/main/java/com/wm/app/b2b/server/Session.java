package com.wm.app.b2b.server;

import java.util.Locale;

/**
 * A client's session with the server.
 */
public class Session {

    private Locale locale = Locale.getDefault();

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }
}
