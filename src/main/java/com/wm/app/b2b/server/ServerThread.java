package com.wm.app.b2b.server;

/**
 * A thread of the server's pools that runs services: it carries the InvokeState of its work.
 */
public class ServerThread extends Thread {

    public ServerThread(Runnable target, String name) {
        super(target, name);
        setDaemon(true);
    }

    /** Sets the state the thread runs its services with; called on the thread itself. */
    public void setInvokeState(InvokeState state) {
        InvokeState.setCurrentState(state);
    }
}
