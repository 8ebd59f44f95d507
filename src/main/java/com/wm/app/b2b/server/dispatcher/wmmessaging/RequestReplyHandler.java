package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.pcbsys.nirvana.client.nBaseClientException;
import com.pcbsys.nirvana.client.nChannel;
import com.pcbsys.nirvana.client.nConsumeEvent;
import com.pcbsys.nirvana.client.nEventListener;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;

/**
 * Receives the replies sent to an alias on the messaging realm: it subscribes to the alias's
 * request-reply channel (made when missing) through the durable of the alias's request-reply
 * client id. No request of this server waits for a reply, so each reply is acknowledged and
 * dropped.
 */
public class RequestReplyHandler implements nEventListener {

    private final UMConnectionAlias alias;
    private volatile nChannel channel;

    public RequestReplyHandler(UMConnectionAlias alias) {
        this.alias = alias;
    }

    public void startListener() throws MessagingSubsystemException {
        String name = alias.getRequestReplyChannelName();
        alias.createChannel(name, 0);
        nChannel ch = alias.lookupChannel(name);
        try {
            ch.addSubscriber(this, alias.registerNamedObject(ch, alias.getRequestReplyClientID(), null), null, false);
        } catch (nBaseClientException e) {
            throw new MessagingSubsystemException(e);
        }
        channel = ch;
    }

    public void stopListener() {
        nChannel ch = channel;
        channel = null;
        if (ch != null) {
            try {
                ch.removeSubscriber(this);
            } catch (nBaseClientException e) {
                // the alias's session is closed, and its subscription with it
            }
        }
    }

    public void go(nConsumeEvent reply) {
        try {
            reply.ack(true, false);
        } catch (Exception e) {
            Server.logError(e);
        }
    }
}
