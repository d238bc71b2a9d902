/*
 * Sets up a PluginLogListener named after this bundle's symbolic name when the bundle starts, and
 * gives it the platform log of every installed bundle. It disposes the listener when the bundle
 * stops, so stop relies on start having run first.
 */
package com.pelladex.log;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
	// ----------------------------------------------------------------------
	// OBJECT DATA
	// ----------------------------------------------------------------------

	private PluginLogListener listener = null;

	// ----------------------------------------------------------------------
	// METHODS
	// ----------------------------------------------------------------------

	public void start(BundleContext context) throws Exception {
		// The listener is created before the loop because each addLog call registers one bundle's
		// log with it.
		listener = new PluginLogListener(context.getBundle().getSymbolicName());
		for (Bundle bundle : context.getBundles()) {
			listener.addLog(Platform.getLog(bundle));
		}
	}

	public void stop(BundleContext context) throws Exception {
		listener.dispose();
	}
}
