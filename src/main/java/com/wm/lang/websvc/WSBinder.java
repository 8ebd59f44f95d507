package com.wm.lang.websvc;

import com.wm.data.IData;
import com.wm.util.Values;

/**
 * A binder of a web service descriptor: the endpoint alias ("portAlias") and the transport
 * ("transportType") its port uses.
 */
public class WSBinder {

    private final Values data;

    public WSBinder(IData data) {
        this.data = Values.use(data);
    }

    public String getPortAlias() {
        return data.getString("portAlias");
    }

    public String getTransportType() {
        return data.getString("transportType");
    }
}
