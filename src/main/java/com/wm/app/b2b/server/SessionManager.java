/*
 * Opens and closes the server's own sessions through StateManager, with no user attached.
 */
package com.wm.app.b2b.server;

/**
 * Opens sessions for the server's own work.
 */
public class SessionManager {

    public static SessionManager create() {
        return new SessionManager();
    }

    public Session createContext(long timeout, String name) {
        return StateManager.createContext(timeout, name, null);
    }

    public void deleteContext(String sessionID) {
        // StateManager ignores a null id.
        StateManager.deleteContext(sessionID);
    }
}
