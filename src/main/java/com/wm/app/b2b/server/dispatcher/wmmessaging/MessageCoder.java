package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.pcbsys.nirvana.client.nConsumeEvent;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingCoderException;
import com.wm.app.b2b.server.dispatcher.um.trigger.UMMessage;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.MessagingBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.util.Values;
import com.wm.util.coder.IDataBinCoder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Turns documents into events of the messaging realm and back. The event's data is the document
 * in binary form; its properties, which realm filters see, are the simple fields of the
 * document's _env and _properties. The envelope's uuid is the document's message id.
 */
public class MessageCoder {

    public static MessageCoder createMessageCoder() {
        return new MessageCoder();
    }

    /** The event of a document; a document without an envelope uuid gets one. */
    public nConsumeEvent encode(IData document) throws MessagingCoderException {
        try {
            Values doc = Values.use(IDataUtil.deepClone(document));
            Values env = doc.getValues("_env");
            if (env == null) {
                env = new Values();
                doc.put("_env", env);
            }
            if (env.getString("uuid") == null) {
                env.put("uuid", UUID.randomUUID().toString());
            }
            Map<String, Object> properties = new HashMap<>();
            for (String record : new String[] {"_env", "_properties"}) {
                IData fields = doc.getIData(record);
                IDataCursor c = fields == null ? null : fields.getCursor();
                while (c != null && c.next()) {
                    Object value = c.getValue();
                    if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                        properties.put(c.getKey(), value);
                    }
                }
            }
            return new nConsumeEvent(properties, new IDataBinCoder().encodeToBytes(doc));
        } catch (IOException e) {
            throw new MessagingCoderException(MessagingBundle.CANNOT_CODE_DOCUMENT, e.toString());
        }
    }

    /** The document of an event of the channel of the publishable document type pdtName. */
    public UMMessage decode(nConsumeEvent event, String pdtName) throws MessagingCoderException {
        NSNode node = pdtName == null ? null : Namespace.current().getNode(NSName.create(pdtName));
        EventDescription ed = node instanceof NSRecord ? ((NSRecord) node).getEventDescription() : null;
        if (ed == null) {
            throw new MessagingCoderException(MessagingBundle.CANNOT_CODE_DOCUMENT, pdtName + " is not a publishable document type");
        }
        Values doc;
        try {
            doc = Values.use(new IDataBinCoder().decodeFromBytes(event.getEventData()));
        } catch (IOException | RuntimeException e) {
            throw new MessagingCoderException(MessagingBundle.CANNOT_CODE_DOCUMENT, e.toString());
        }
        Values env = doc.getValues("_env");
        String msgID = env == null ? null : env.getString("uuid");
        return new UMMessage(event, pdtName, ed, doc, msgID != null ? msgID : String.valueOf(event.getEventID()),
                event.getHeader().getDeliveryCount());
    }
}
