/*
 * Runs a service through the default invoke manager, joining the interface and service names into
 * one node name.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;

/**
 * Runs a service from inside another one.
 */
public class Service {

    public static IData doInvoke(String ifcName, String svcName, IData input) throws Exception {
        return InvokeManager.getDefault().invoke(NSName.create(ifcName, svcName), input);
    }
}
