/*
 * Thin wrappers that fetch OSGi services through the bundle context held by the launcher; callers
 * get a reference, then the service, and release it with ungetService when done.
 */
package com.zallador.is.osgi;

import com.zallador.osgi.is.launcher.ISLauncher;
import com.wm.app.b2b.server.ServiceException;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Some helper methods for getting an OSGi service.
 * 
 */
public class OSGiServiceHelper {
	private static BundleContext getBundleContext() {
		return ISLauncher.getContext();
	}

	public static ServiceReference getServiceReference(String clazz) {
		BundleContext context = getBundleContext();
		return context.getServiceReference(clazz);
	}

	public static ServiceReference getServiceReference(String clazz, String filter)
			throws ServiceException {
		try {
			BundleContext context = getBundleContext();

			ServiceReference[] serviceRefs = context.getServiceReferences(
					clazz, filter);
			// The framework returns null, not an empty array, when nothing matches.
			if (serviceRefs == null) {
				return null;
			}

			// With several matches only the first returned is used.
			return serviceRefs[0];
		} catch (Exception ex) {
			// Errors, such as an invalid filter string, surface as ServiceException.
			throw new ServiceException(ex);
		}

	}

	public static Object getService(ServiceReference serviceRef) {
		BundleContext context = getBundleContext();
		return context.getService(serviceRef);
	}

	public static boolean ungetService(ServiceReference serviceRef) {
		BundleContext context = getBundleContext();
		return context.ungetService(serviceRef);
	}
}
