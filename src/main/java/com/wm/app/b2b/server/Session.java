package com.wm.app.b2b.server;

import java.util.Locale;
import java.util.UUID;

/**
 * A client's session with the server: its id, name, user and locale.
 */
public class Session {

    private final String sessionID = UUID.randomUUID().toString();
    private final String name;
    private User user;
    private Locale locale = Locale.getDefault();

    public Session(String name, User user) {
        this.name = name;
        this.user = user;
    }

    public String getSessionID() {
        return sessionID;
    }

    public String getName() {
        return name;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }
}
