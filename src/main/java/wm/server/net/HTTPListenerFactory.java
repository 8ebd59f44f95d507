package wm.server.net;

import com.wm.app.b2b.server.ListenerFactory;
import com.wm.app.b2b.server.ServerListenerException;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.util.Values;

/**
 * Makes the HTTP ports: regular-internal ones for listenerType "regularinternal", plain HTTP ports
 * (the primary and the diagnostic port among them) for the others.
 */
public class HTTPListenerFactory implements ListenerFactory {

    public static final String KEY = "wm/HTTP";

    public String getKey() {
        return KEY;
    }

    public ServerListenerIf createListener(Values props) throws ServerListenerException {
        if ("regularinternal".equals(props.getString("listenerType"))) {
            return new HTTPRegularInternalListener(props);
        }
        return new HTTPListener(props);
    }
}
