package org.eclipse.cdt.dsf.gdb.internal.ui;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The bundle activator. Until the workbench starts the bundle there is no instance and no
 * context, and callers then log to standard output alone.
 */
public class GdbUIPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "org.eclipse.cdt.dsf.gdb.ui"; //$NON-NLS-1$

	private static GdbUIPlugin plugin;
	private static BundleContext fContext;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		fContext = context;
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		fContext = null;
		super.stop(context);
	}

	public static GdbUIPlugin getDefault() {
		return plugin;
	}

	public static BundleContext getBundleContext() {
		return fContext;
	}
}
