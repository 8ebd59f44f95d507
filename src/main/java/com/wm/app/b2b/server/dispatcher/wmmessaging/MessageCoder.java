package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.pcbsys.nirvana.client.nConsumeEvent;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingCoderException;
import com.wm.app.b2b.server.dispatcher.um.trigger.UMMessage;

/**
 * Turns events of the messaging realm into documents. Declared for the triggers fed by the realm,
 * which this server does not run yet.
 */
public class MessageCoder {

    public static MessageCoder createMessageCoder() {
        return new MessageCoder();
    }

    public UMMessage decode(nConsumeEvent event, String pdtName) throws MessagingCoderException {
        throw new UnsupportedOperationException("realm events are not decoded yet");
    }
}
