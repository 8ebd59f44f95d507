package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.AuditRuntimeInfo;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.CacheManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.UnknownServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.ostore.ServerCache;
import com.wm.app.b2b.server.resources.UnknownServiceExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;

import java.io.IOException;

/**
 * Runs services by name on the calling thread, with its InvokeState; a service whose caching is
 * on goes through the service cache.
 */
public class InvokeManager {

    private static final InvokeManager DEFAULT = new InvokeManager();

    public static InvokeManager getDefault() {
        return DEFAULT;
    }

    /** Runs the service with the pipeline and gives back the output pipeline. */
    public IData invoke(NSName name, IData pipeline) throws ServiceException {
        BaseService svc = Namespace.getService(name);
        if (svc == null) {
            throw new UnknownServiceException(UnknownServiceExceptionBundle.class,
                    UnknownServiceExceptionBundle.UNKNOWN_SERVICE, "", String.valueOf(name));
        }
        IData in = pipeline == null ? IDataFactory.create() : pipeline;
        if (!svc.isCacheEnabled() || ServerCache.getCacheStore() == null) {
            return svc.baseInvoke(in);
        }
        // a cached service: answer from a matching entry, else run it and keep the output
        Values input = Values.use(in);
        String id = CacheManager.getId(input);
        Values out = ServerCache.get(name, id, input);
        if (out != null) {
            return out;
        }
        Values before = input.clone();
        IData result = svc.baseInvoke(input);
        ServerCache.put(name, id, before, Values.use(result));
        return result;
    }

    /**
     * Runs a trigger's service; when it fails and its error audit is on, writes its audit record,
     * and a failure to write it is kept in ari.
     */
    public IData invoke(NSName name, IData pipeline, AuditRuntimeInfo ari) throws ServiceException {
        try {
            return invoke(name, pipeline);
        } catch (ServiceException | RuntimeException e) {
            BaseService svc = Namespace.getService(name);
            if (svc != null && svc.getAuditSettings().isErrorAuditEnabled()) {
                try {
                    AuditLogManager.logServiceError(svc, e);
                } catch (IOException io) {
                    ari.setAuditLoggingError(io);
                }
            }
            throw e;
        }
    }

    /** As invoke(name, pipeline); audit: whether to audit the run, which this server does not log. */
    public IData invoke(NSName name, IData pipeline, boolean audit) throws ServiceException {
        return invoke(name, pipeline);
    }
}
