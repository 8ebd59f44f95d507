package com.wm.app.b2b.server.dispatcher.um.producer;

import com.wm.app.b2b.server.dispatcher.wmmessaging.UMConnectionAlias;

/**
 * Makes the client side queue of a connection alias.
 */
public interface ClientSideQueueFactory {

    ClientSideQueue create(UMConnectionAlias alias);
}
