package com.wm.app.b2b.server;

import com.zallador.g11n.util.iContext;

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
    private boolean keepSession;
    private TriggerSessionType triggerSessionType;
    private iContext context;

    /** How a trigger uses a session: one per document, or one for all its documents. */
    public enum TriggerSessionType {
        PerExecution, Reusable
    }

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

    /** Keeps the session open however long it stays unused. */
    public void setKeepSession() {
        keepSession = true;
    }

    public void setTriggerSessionType(TriggerSessionType type) {
        triggerSessionType = type;
    }

    public void setIContext(iContext context) {
        this.context = context;
    }
}
