/*
 * Holds the action labels; NLS fills these static fields at class load from the message bundle
 * named after this class, matching keys to field names.
 */
package org.eclipse.cdt.dsf.gdb.internal.ui.actions;

import org.eclipse.osgi.util.NLS;

public class RelocatedBreakpointMessages extends NLS {
	
	public static String RelocatedBreakpoint_Enable;
	public static String RelocatedBreakpoint_Disable;
	public static String RelocatedBreakpoint_Delete;
	public static String RelocatedBreakpoint_ToggleEnabled;

	static {
		NLS.initializeMessages(RelocatedBreakpointMessages.class.getName(), RelocatedBreakpointMessages.class);
	}

	private RelocatedBreakpointMessages() {
	}
	
}
