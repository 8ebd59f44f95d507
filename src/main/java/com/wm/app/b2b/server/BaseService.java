package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.AuditSettings;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.util.Values;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * A service node: a Java service is the method {@code public static void name(IData)} of the
 * class named as its folder.
 */
public class BaseService extends NSNode {

    private final Values data;
    private final Method method;

    public BaseService(Package pkg, NSName name, Values data, Method method) {
        super(pkg, name);
        this.data = data;
        this.method = method;
    }

    /** The method of a Java service: the node's name in the class named as its folder. */
    static Method findMethod(ClassLoader loader, NSName name) throws ClassNotFoundException, NoSuchMethodException {
        Class<?> k = Class.forName(name.getInterfaceName(), true, loader);
        Method m = k.getMethod(name.getNodeName(), IData.class);
        if (!Modifier.isStatic(m.getModifiers())) {
            throw new NoSuchMethodException(name + " is not static");
        }
        return m;
    }

    public String getNodeTypeName() {
        return "service";
    }

    public IData getAsData() {
        return data;
    }

    /** The audit settings of the service's node. */
    public AuditSettings getAuditSettings() {
        return new AuditSettings(data.getIData("audit"));
    }

    /** Whether the node turns the service's result cache on (svc_cache). */
    public boolean isCacheEnabled() {
        return data.getBoolean("svc_cache");
    }

    /** The time to live of a cached result, in minutes (svc_cache_ttl; 0 for the default). */
    public int getCacheTTL() {
        return data.getInt("svc_cache_ttl");
    }

    /** Whether expiring results are refreshed ahead of time (svc_prefetch). */
    public boolean isPrefetch() {
        return data.getBoolean("svc_prefetch");
    }

    /** The hits a cached result needs to be refreshed when it expires (svc_prefetch_activation). */
    public int getPrefetchActivation() {
        return data.getInt("svc_prefetch_activation");
    }

    /**
     * Runs the service on the pipeline it changes; a failure is a ServiceException, a transient one
     * (ISRuntimeException) stays as it is.
     */
    public IData baseInvoke(IData pipeline) throws ServiceException {
        try {
            method.invoke(null, pipeline);
            return pipeline;
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof ISRuntimeException) {
                throw (ISRuntimeException) t; // a transient error: a trigger's document may come again
            }
            throw t instanceof ServiceException ? (ServiceException) t : new ServiceException(t);
        } catch (IllegalAccessException e) {
            throw new ServiceException(e);
        }
    }
}
