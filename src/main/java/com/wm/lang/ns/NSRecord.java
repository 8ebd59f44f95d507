package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.util.Values;

/**
 * A document type (a record node). It is publishable when its data holds the record
 * "eventDescription".
 */
public class NSRecord extends NSNode {

    private final Values data;

    public NSRecord(NSPackage pkg, NSName name, IData data) {
        super(pkg, name);
        this.data = Values.use(data);
    }

    public String getNodeTypeName() {
        return "record";
    }

    public IData getAsData() {
        return data;
    }

    /** How documents of the type are published, or null when it is not publishable. */
    public EventDescription getEventDescription() {
        IData ed = data.getIData("eventDescription");
        return ed == null ? null : new EventDescription(ed);
    }

    public boolean isProtobuf() {
        return getProtoBufDescriptorBytes() != null;
    }

    public boolean isDisableProtoBuf() {
        return data.getBoolean("disableProtoBuf");
    }

    public byte[] getProtoBufDescriptorBytes() {
        Object o = data.get("protoBufDescriptor");
        return o instanceof byte[] ? (byte[]) o : null;
    }
}
