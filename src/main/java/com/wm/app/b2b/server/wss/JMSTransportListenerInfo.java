package com.wm.app.b2b.server.wss;

import com.wm.data.IData;
import com.wm.lang.websvc.WSEndpoint;
import com.wm.util.Values;

/**
 * What a JMS provider alias's listener takes its requests from, as a WSDL gives it: the connection
 * alias, the destination, and the SOAP over JMS address ("jms:queue:name" or "jms:topic:name").
 */
public class JMSTransportListenerInfo {

    private final Values settings;

    public JMSTransportListenerInfo(WSEndpoint.JMSEndpointInfo info) {
        settings = Values.use(info.getAsData(WSEndpoint.PROVIDER));
    }

    public IData getSettingsAsData() {
        String type = settings.getString("destinationType");
        return new Values(new Object[][] {
                {"connectionAliasName", settings.getString("connectionAliasName")},
                {"destinationName", settings.getString("destinationName")},
                {"destinationType", type},
                {"jmsURI", "jms:" + (type == null ? "queue" : type.toLowerCase()) + ":"
                        + settings.getString("destinationName")}});
    }
}
