package com.wm.app.b2b.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The open sessions of the server.
 */
public class StateManager {

    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();

    /** Opens a session; the timeout in milliseconds is how long it may stay unused. */
    public static Session createContext(long timeout, String name, User user) {
        Session session = new Session(name, user);
        SESSIONS.put(session.getSessionID(), session);
        return session;
    }

    public static void deleteContext(String sessionID) {
        if (sessionID != null) {
            SESSIONS.remove(sessionID);
        }
    }

    public static Session getContext(String sessionID) {
        return sessionID == null ? null : SESSIONS.get(sessionID);
    }
}
