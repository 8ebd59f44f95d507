package com.wm.app.b2b.server.dispatcher;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.msg.IMessage;
import com.wm.util.Values;

/**
 * A document on its way to triggers: a header (its "msgID"), the document type, the document and
 * the id of the coder of its dispatcher (null: a local document, already IData).
 */
public class DispatcherMessage implements IMessage {

    private final IData header;
    private final String type;
    private IData data;
    private final String coderId;

    public DispatcherMessage(IData header, String type, IData data, String coderId) {
        this.header = header;
        this.type = type;
        this.data = data;
        this.coderId = coderId;
    }

    /** A message holding the document values (a cached document of a join). */
    public DispatcherMessage(Values values) {
        this(null, null, values, null);
    }

    public String getType() {
        return type;
    }

    public Object getData() {
        return data;
    }

    public String getMsgID() {
        if (header == null) {
            return null;
        }
        IDataCursor c = header.getCursor();
        String id = IDataUtil.getString(c, "msgID");
        c.destroy();
        return id;
    }

    public Values getValues() {
        return Values.use(data);
    }

    public void setValues(Values values) {
        data = values;
    }

    public String getCoderId() {
        return coderId;
    }
}
