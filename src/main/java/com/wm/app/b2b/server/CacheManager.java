package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.ostore.OStoreException;
import com.wm.app.b2b.server.ostore.ServerCache;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.NSNode;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.util.Arrays;
import java.util.Objects;

/**
 * The service side of the result cache: turns on the caches that services' nodes ask for, gives
 * the id under which an input is cached, and runs a service again to refresh an entry.
 */
public class CacheManager {

    /** Turns on the cache (time to live, prefetch) of each service whose node asks for it. */
    static void enableCaches() throws OStoreException {
        for (NSNode node : Namespace.current().getNodes()) {
            if (node instanceof BaseService && ((BaseService) node).isCacheEnabled()) {
                BaseService svc = (BaseService) node;
                ServerCache.enableCache(svc.getNSName(), svc.getCacheTTL());
                if (svc.isPrefetch()) {
                    ServerCache.enablePrefetch(svc.getNSName(), svc.getPrefetchActivation());
                }
            }
        }
    }

    /** The id of an input: a hash of its pairs, equal for inputs with the same pairs. */
    public static String getId(IData input) {
        return Integer.toHexString(hash(input));
    }

    private static int hash(Object o) {
        int h = 1;
        if (o instanceof IData) {
            IDataCursor c = ((IData) o).getCursor();
            while (c.next()) {
                h = 31 * (31 * h + Objects.hashCode(c.getKey())) + hash(c.getValue());
            }
            return h;
        }
        if (o instanceof Object[]) {
            for (Object item : (Object[]) o) {
                h = 31 * h + hash(item);
            }
            return h;
        }
        return Arrays.deepHashCode(new Object[] {o});
    }

    /**
     * Runs the service on the input as the user of watt.server.cache.prefetchUser; the output, or
     * null when the service is gone or fails.
     */
    public static Values prefetchInvoke(BaseService svc, Values input) {
        if (svc == null) {
            return null;
        }
        User caller = InvokeState.getCurrentUser();
        InvokeState.setCurrentUser(UserManager.getUser(Config.getProperty("Administrator", "watt.server.cache.prefetchUser")));
        try {
            return Values.use(svc.baseInvoke(input == null ? new Values() : input));
        } catch (ServiceException | RuntimeException e) {
            JournalLogger.logDebugPlus(3, 9998, 16, e);
            return null;
        } finally {
            InvokeState.setCurrentUser(caller);
        }
    }
}
