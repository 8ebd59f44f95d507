package com.wm.app.b2b.server;

/**
 * What a thread runs with: its session.
 */
public class InvokeState {

    private static final ThreadLocal<InvokeState> CURRENT = ThreadLocal.withInitial(InvokeState::new);

    private Session session;

    public static InvokeState getCurrentState() {
        return CURRENT.get();
    }

    /** The session of the current thread, or null outside one. */
    public static Session getCurrentSession() {
        return CURRENT.get().session;
    }

    public static void setCurrentSession(Session session) {
        CURRENT.get().session = session;
    }
}
