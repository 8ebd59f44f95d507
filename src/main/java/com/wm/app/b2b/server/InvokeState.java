package com.wm.app.b2b.server;

import com.wm.data.IData;

/**
 * What a thread runs with: its session and user.
 */
public class InvokeState {

    private static final ThreadLocal<InvokeState> CURRENT = ThreadLocal.withInitial(InvokeState::new);

    private Session session;
    private User user;
    private int retryCount;
    private long retryDelay;
    private boolean fromTrigger;
    private ProtocolInfoIf protocolInfo;
    private IData incomingMsgEnvelope;

    public static InvokeState getCurrentState() {
        return CURRENT.get();
    }

    /** Makes state the current thread's. */
    static void setCurrentState(InvokeState state) {
        CURRENT.set(state);
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    /** How often and how long apart a trigger's service is retried. */
    public void setRetryCount(int count) {
        this.retryCount = count;
    }

    public void setRetryDelay(long delay) {
        this.retryDelay = delay;
    }

    /** Whether the thread runs a trigger's service. */
    public void setFromTrigger(boolean fromTrigger) {
        this.fromTrigger = fromTrigger;
    }

    public void setProtocolInfoIf(ProtocolInfoIf info) {
        this.protocolInfo = info;
    }

    /** The envelope (_env) of the document that started the run. */
    public void setIncomingMsgEnvelope(IData env) {
        this.incomingMsgEnvelope = env;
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
