package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.UnknownServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.UnknownServiceExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;

/**
 * Runs services by name on the calling thread, with its InvokeState.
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
        return svc.baseInvoke(pipeline == null ? IDataFactory.create() : pipeline);
    }

    /** As invoke(name, pipeline); audit: whether to audit the run, which this server does not log. */
    public IData invoke(NSName name, IData pipeline, boolean audit) throws ServiceException {
        return invoke(name, pipeline);
    }
}
