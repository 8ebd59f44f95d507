/*
 * Holds one received realm event with its decoded document, type, description, message id and
 * delivery count, all set once in the constructor. getData, getIData and getValues all expose that
 * same document. getActivationID reads the activation field of the document's _env record, and
 * isRedelivered counts any delivery above zero as a redelivery.
 */
package com.wm.app.b2b.server.dispatcher.um.trigger;

import com.pcbsys.nirvana.client.nConsumeEvent;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.EventDescription;
import com.wm.msg.IMessage;
import com.wm.util.Values;

/**
 * A document received from the messaging realm: the event, the document type, its description and
 * the decoded document (with its envelope _env).
 */
public class UMMessage implements IMessage {

    private final nConsumeEvent event;
    private final String type;
    private final EventDescription eventDescription;
    private final IData data;
    private final String msgID;
    private final int deliveryCount;

    public UMMessage(nConsumeEvent event, String type, EventDescription eventDescription, IData data, String msgID,
            int deliveryCount) {
        this.event = event;
        this.type = type;
        this.eventDescription = eventDescription;
        this.data = data;
        this.msgID = msgID;
        this.deliveryCount = deliveryCount;
    }

    public String getType() {
        return type;
    }

    public Object getData() {
        return data;
    }

    public IData getIData() {
        return data;
    }

    public Values getValues() {
        return Values.use(data);
    }

    public String getMsgID() {
        return msgID;
    }

    public nConsumeEvent getMessage() {
        return event;
    }

    public EventDescription getEventDescription() {
        return eventDescription;
    }

    public int getDeliveryCount() {
        return deliveryCount;
    }

    /**
     * A delivery count of 0 is a first delivery; a count of 1 or more marks the document as
     * redelivered.
     */
    public boolean isRedelivered() {
        return deliveryCount > 0;
    }

    /** The activation of the document's envelope. */
    public String getActivationID() {
        IDataCursor c = data.getCursor();
        IData env = IDataUtil.getIData(c, "_env");
        c.destroy();
        // A document without an _env record has no activation, so null is returned here; an
        // envelope that lacks the activation key also gives null.
        if (env == null) {
            return null;
        }
        IDataCursor e = env.getCursor();
        String activation = IDataUtil.getString(e, "activation");
        e.destroy();
        return activation;
    }
}
