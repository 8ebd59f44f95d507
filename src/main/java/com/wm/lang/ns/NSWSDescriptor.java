package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.lang.websvc.WSBinder;
import com.wm.util.Values;

/**
 * A web service descriptor node of a package: its node.ndf lists its "binders", each with the
 * endpoint alias and transport of a port.
 */
public class NSWSDescriptor extends NSNode {

    public static final String TYPE = "webServiceDescriptor";

    private final Values data;

    public NSWSDescriptor(NSPackage pkg, NSName name, Values data) {
        super(pkg, name);
        this.data = data;
    }

    public WSBinder[] getBinders() {
        IData[] binders = (IData[]) data.get("binders");
        WSBinder[] result = new WSBinder[binders == null ? 0 : binders.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = new WSBinder(binders[i]);
        }
        return result;
    }

    public String getNodeTypeName() {
        return TYPE;
    }

    public IData getAsData() {
        return data;
    }
}
