package wm.server.net;

import com.wm.app.b2b.server.ServerListenerException;
import com.wm.util.Values;

/**
 * The internal side of an enterprise gateway: an HTTP port whose key is made from its proxyHost.
 * It starts only under a licence that grants the enterprise gateway.
 */
public class HTTPRegularInternalListener extends HTTPListener {

    public HTTPRegularInternalListener(Values settings) throws ServerListenerException {
        super(settings);
    }

    @Override
    protected String keyAddressField() {
        return "proxyHost";
    }

    @Override
    public boolean isRegularInternalListener() {
        return true;
    }
}
