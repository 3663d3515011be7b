package org.eclipse.cdt.dsf.gdb.internal.ui;

import org.eclipse.cdt.debug.ui.IPinProvider;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;

/**
 * Pin provider of GDB debug contexts: a pin is pinned to a context when both stand for the same
 * data-model context.
 */
public class GdbPinProvider implements IPinProvider {

	/** Completes rm with whether the handle is pinned to the debug context. */
	public void isPinnedTo(Object debugContext, IPinElementHandle handle, DataRequestMonitor<Boolean> rm) {
		Object pinned = getDMContext(handle.getDebugContext());
		rm.setData(pinned != null && pinned.equals(getDMContext(debugContext)));
		rm.done();
	}

	private static Object getDMContext(Object context) {
		return context instanceof IDMVMContext ? ((IDMVMContext) context).getDMContext() : context;
	}
}
