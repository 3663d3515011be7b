/*
 * Stand-in for the debugger framework's breakpoints manager: remembers which platform breakpoint
 * GDB moved, under the marker that shows its new location.
 */
package org.eclipse.cdt.dsf.mi.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IMarker;
import org.eclipse.debug.core.model.IBreakpoint;

public class MIBreakpointsManager {

	private final Map<IMarker, IBreakpoint> fRelocated = new ConcurrentHashMap<>();

	/** Called by the backend when GDB installs the breakpoint at another line than the one set. */
	public void breakpointRelocated(IBreakpoint breakpoint, IMarker relocatedMarker) {
		fRelocated.put(relocatedMarker, breakpoint);
	}

	/** The breakpoint whose relocated-location marker this is, or null. */
	public IBreakpoint getRelocatedBreakpoint(IMarker marker) {
		return fRelocated.get(marker);
	}
}
