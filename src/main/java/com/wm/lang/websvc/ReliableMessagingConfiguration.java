package com.wm.lang.websvc;

import com.wm.data.IData;

/**
 * The reliable messaging settings of a web service endpoint alias.
 */
public class ReliableMessagingConfiguration {

    private final IData data;

    public ReliableMessagingConfiguration(IData data) {
        this.data = WSEndpoint.copy(data);
    }

    public IData getIData() {
        return WSEndpoint.copy(data);
    }
}
