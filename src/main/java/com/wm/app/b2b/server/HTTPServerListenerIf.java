package com.wm.app.b2b.server;

/**
 * A port that serves HTTP, with the kinds of port that a licence governs.
 */
public interface HTTPServerListenerIf extends ServerListenerIf {

    boolean isRegularInternalListener();

    boolean isReverseInvokeInternalListener();

    boolean isReverseInvokeListener();
}
