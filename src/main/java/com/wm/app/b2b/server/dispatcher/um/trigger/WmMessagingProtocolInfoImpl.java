package com.wm.app.b2b.server.dispatcher.um.trigger;

import com.wm.app.b2b.server.ProtocolInfoIf;

/**
 * What a service run by a trigger of the messaging realm knows of its document: the alias, the
 * trigger, the document type, the delivery count and where to reply.
 */
public class WmMessagingProtocolInfoImpl implements ProtocolInfoIf {

    public enum SubProtocol {
        UM
    }

    private final SubProtocol subProtocol;
    private final String alias;
    private final String trigger;
    private final String pdt;
    private final int deliveryCount;
    private final String replyTo;

    public WmMessagingProtocolInfoImpl(SubProtocol subProtocol, String alias, String trigger, String pdt,
            int deliveryCount, String replyTo) {
        this.subProtocol = subProtocol;
        this.alias = alias;
        this.trigger = trigger;
        this.pdt = pdt;
        this.deliveryCount = deliveryCount;
        this.replyTo = replyTo;
    }
}
