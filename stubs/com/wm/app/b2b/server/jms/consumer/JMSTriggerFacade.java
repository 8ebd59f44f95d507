package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.Package;
import com.wm.data.IData;
import com.wm.lang.websvc.WSEndpoint;
import com.wm.util.Values;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the JMS triggers of web service provider aliases, which are not rebuilt here: it
 * keeps each trigger it is handed, by alias, as {alias, transportInfo[, trigger]}; no JMS message
 * is received.
 */
public class JMSTriggerFacade {

    private static final Map<String, IData> TRIGGERS = new ConcurrentHashMap<>();

    /** Loads a trigger saved with a JMS provider alias (pkg: its package, null for the server's). */
    public static void dynamicallyLoadTrigger(Package pkg, IData triggerData) {
        TRIGGERS.put(Values.use(triggerData).getString("alias"), triggerData);
    }

    public static void addWSProviderEndpoint(String alias, WSEndpoint.JMSEndpointInfo info) {
        TRIGGERS.put(alias, new Values(new Object[][] {{"alias", alias},
                {"transportInfo", info.getAsData(WSEndpoint.PROVIDER)}}));
    }

    public static void deleteWSEndpointTrigger(String alias) {
        TRIGGERS.remove(alias);
    }

    /** The trigger of a JMS provider alias, or null. */
    public static IData getTrigger(String alias) {
        return TRIGGERS.get(alias);
    }
}
