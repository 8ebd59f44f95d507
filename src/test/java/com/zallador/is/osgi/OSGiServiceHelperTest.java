/*
 * Checks OSGiServiceHelper against a running test server: a Runnable registered with property k=v
 * through the launcher's bundle context is found by class name and LDAP filter, handed out, and
 * released.
 */
package com.zallador.is.osgi;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.TestServer;
import com.zallador.osgi.is.launcher.ISLauncher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.ServiceReference;

import java.util.Hashtable;

import static org.junit.jupiter.api.Assertions.*;

class OSGiServiceHelperTest {

    /**
     * Runs after each test, so the server stops even when an assertion fails.
     */
    @AfterEach
    void stop() {
        TestServer.stop();
    }

    @Test
    void findsGivesAndReleasesFrameworkServices() throws Exception {
        TestServer.start();
        Runnable service = () -> { };
        Hashtable<String, Object> props = new Hashtable<>();
        props.put("k", "v");
        ISLauncher.getContext().registerService(Runnable.class.getName(), service, props);

        ServiceReference ref = OSGiServiceHelper.getServiceReference(Runnable.class.getName());
        assertNotNull(ref);
        assertNotNull(OSGiServiceHelper.getServiceReference(Runnable.class.getName(), "(k=v)"));
        // Only k=v was registered, so this filter matches nothing.
        assertNull(OSGiServiceHelper.getServiceReference(Runnable.class.getName(), "(k=other)"));
        assertSame(service, OSGiServiceHelper.getService(ref));
        assertTrue(OSGiServiceHelper.ungetService(ref));
        // The single get was already released, so a second release returns false.
        assertFalse(OSGiServiceHelper.ungetService(ref));
        assertNull(OSGiServiceHelper.getServiceReference("no.such.Service"));
        // The unclosed filter is invalid syntax, which the helper reports as ServiceException.
        assertThrows(ServiceException.class, () -> OSGiServiceHelper.getServiceReference(Runnable.class.getName(), "(k="));
    }
}
