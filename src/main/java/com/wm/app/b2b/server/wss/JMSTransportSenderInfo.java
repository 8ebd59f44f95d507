package com.wm.app.b2b.server.wss;

import com.wm.data.IData;
import com.wm.lang.websvc.WSEndpoint;
import com.wm.util.Values;

/**
 * How a JMS consumer alias sends its requests: the connection alias, the destination and the
 * message delivery mode, time to live and priority (the JMS defaults when unset).
 */
public class JMSTransportSenderInfo {

    private final Values settings;

    public JMSTransportSenderInfo(WSEndpoint.JMSEndpointInfo info) {
        settings = Values.use(info.getAsData(WSEndpoint.CONSUMER));
    }

    public IData getSettingsAsData() {
        return new Values(new Object[][] {
                {"connectionAliasName", settings.getString("connectionAliasName")},
                {"destinationName", settings.getString("destinationName")},
                {"destinationType", settings.getString("destinationType")},
                {"deliveryMode", valueOr("deliveryMode", "PERSISTENT")},
                {"timeToLive", valueOr("timeToLive", "0")},
                {"priority", valueOr("priority", "4")}});
    }

    private String valueOr(String key, String dflt) {
        String value = settings.getNonEmptyString(key);
        return value == null ? dflt : value;
    }
}
