/*
 * Stand-in for the debugger framework's pin provider type: the marker type and the two nested
 * types that this plug-in calls.
 */
package org.eclipse.cdt.debug.ui;

public interface IPinProvider {

	/** One pinned view: the debug context it is pinned to and the colour it shows. */
	interface IPinElementHandle {
		Object getDebugContext();

		IPinElementColorDescriptor getPinElementColorDescriptor();
	}

	/** The colour of a pin. */
	interface IPinElementColorDescriptor {
		int getOverlayColor();
	}
}
