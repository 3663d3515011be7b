/*
 * Stand-in for the debugger framework's pin helpers: the default colour descriptor alone.
 */
package org.eclipse.cdt.debug.internal.ui.pinclone;

import org.eclipse.cdt.debug.ui.IPinProvider.IPinElementColorDescriptor;

public class PinCloneUtils {

	/** The overlay colour of pins that have no colour of their own. */
	public static final int DEFAULT_OVERLAY_COLOR = 0;

	private static final IPinElementColorDescriptor DEFAULT = () -> DEFAULT_OVERLAY_COLOR;

	private PinCloneUtils() {
	}

	/** One shared descriptor, so callers may compare it by identity. */
	public static IPinElementColorDescriptor getDefaultPinElementColorDescriptor() {
		return DEFAULT;
	}
}
