package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.ServiceException;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSWSDescriptor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the deployment of web service descriptors to the SOAP stack, which is not rebuilt
 * here: it keeps the names of the descriptors handed to it, in order.
 */
public class WSStackDeploymentUtils {

    private static final List<NSName> DEPLOYED = new CopyOnWriteArrayList<>();

    public static void deployWSDToAxis(NSWSDescriptor descriptor) throws ServiceException {
        DEPLOYED.add(descriptor.getNSName());
    }

    /** The descriptors deployed so far. */
    public static List<NSName> getDeployed() {
        return DEPLOYED;
    }
}
