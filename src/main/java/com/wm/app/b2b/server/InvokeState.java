package com.wm.app.b2b.server;

/**
 * What a thread runs with: its session and user.
 */
public class InvokeState {

    private static final ThreadLocal<InvokeState> CURRENT = ThreadLocal.withInitial(InvokeState::new);

    private Session session;
    private User user;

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

    /** The user the current thread runs as: its own, else its session's. */
    public static User getCurrentUser() {
        InvokeState state = CURRENT.get();
        return state.user != null || state.session == null ? state.user : state.session.getUser();
    }

    public static void setCurrentUser(User user) {
        CURRENT.get().user = user;
    }
}
