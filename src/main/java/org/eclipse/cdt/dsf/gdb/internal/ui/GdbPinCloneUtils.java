/*
 * Works out, asynchronously and one pin handle at a time, whether a set of handles is pinned to a
 * debug context and which color descriptor to show for them. Both public entry points report a
 * default result at once when the set is empty, the context is not IAdaptable, or its pin provider
 * is not a GdbPinProvider. Otherwise a private worker asks the provider about one handle, and that
 * request's callback moves on to the next handle through the shared iterator. The result is
 * delivered only through the caller's request monitor.
 */
package org.eclipse.cdt.dsf.gdb.internal.ui;

import java.util.Iterator;
import java.util.Set;

import org.eclipse.cdt.debug.internal.ui.pinclone.PinCloneUtils;
import org.eclipse.cdt.debug.ui.IPinProvider;
import org.eclipse.cdt.debug.ui.IPinProvider.IPinElementColorDescriptor;
import org.eclipse.cdt.debug.ui.IPinProvider.IPinElementHandle;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.core.runtime.IAdaptable;

public class GdbPinCloneUtils {

	private GdbPinCloneUtils() {
		// Prevent instances of this utility class
	}

	/**
	 * Mutable state shared by the chained callbacks of one color lookup, since each step runs in a
	 * separate callback; a color of -1 means no pinned color has been seen yet.
	 */
	private static final class PinElementColorState {
		int color = -1;
		IPinElementColorDescriptor desc;
	}

	/**
	 * Completes rm with a single color descriptor for the pinned handles, or with the default
	 * descriptor when none apply.
	 */
	public static void getPinElementColorDescriptor(final Set<IPinElementHandle> handles, final Object debugContext,
			final DataRequestMonitor<IPinElementColorDescriptor> rm) {
		if (handles.isEmpty()) {
			rm.setData(PinCloneUtils.getDefaultPinElementColorDescriptor());
			rm.done();
			return;
		}

		if (debugContext instanceof IAdaptable) {
			IPinProvider pinProvider = ((IAdaptable)debugContext).getAdapter(IPinProvider.class);
			if (pinProvider instanceof GdbPinProvider) {

				final GdbPinProvider gdbPinProvider = (GdbPinProvider)pinProvider;
				final Iterator<IPinElementHandle> it = handles.iterator();

				final PinElementColorState colorState = new PinElementColorState();

				// The iterator and the state object are captured by every later step, so each
				// lookup needs its own fresh pair.
				getPinElementColorDescriptor(it, debugContext, gdbPinProvider, colorState, rm);
			} else {
				rm.setData(PinCloneUtils.getDefaultPinElementColorDescriptor());
				rm.done();
			}
		} else {
			rm.setData(PinCloneUtils.getDefaultPinElementColorDescriptor());
			rm.done();
		}
	}

	/**
	 * Completes rm with true as soon as any handle is pinned to the context; otherwise it
	 * completes with false.
	 */
	public static void isPinnedTo(final Set<IPinElementHandle> handles, final Object debugContext,
			final DataRequestMonitor<Boolean> rm) {
		if (handles.isEmpty()) {
			rm.setData(false);
			rm.done();
			return;
		}

		if (debugContext instanceof IAdaptable) {
			IPinProvider pinProvider = ((IAdaptable)debugContext).getAdapter(IPinProvider.class);
			if (pinProvider instanceof GdbPinProvider) {

				final GdbPinProvider gdbPinProvider = (GdbPinProvider)pinProvider;
				final Iterator<IPinElementHandle> it = handles.iterator();

				isPinnedTo(it, debugContext, gdbPinProvider, rm);
			} else {
				rm.setData(false);
				rm.done();
			}
		} else {
			rm.setData(false);
			rm.done();
		}
	}

	private static void getPinElementColorDescriptor(final Iterator<IPinElementHandle> it, final Object debugContext,
			final GdbPinProvider pinProvider, final PinElementColorState colorState,
			final DataRequestMonitor<IPinElementColorDescriptor> rm) {
		if (!it.hasNext()) {
			// Reaching the end means every pinned handle shared one overlay color, so the last
			// descriptor seen is returned; if no handle was pinned or had a descriptor, the
			// default is returned.
			rm.setData((colorState.desc != null) ? colorState.desc : PinCloneUtils.getDefaultPinElementColorDescriptor());
			rm.done();
			return;
		}

		final IPinElementHandle handle = it.next();
		// The child monitor has rm as its parent and runs inline on the immediate executor, so a
		// failed lookup ends the walk without reaching handleSuccess.
		pinProvider.isPinnedTo(debugContext, handle, new DataRequestMonitor<Boolean>(ImmediateExecutor.getInstance(), rm) {
			@Override
			protected void handleSuccess() {
				if (!Boolean.TRUE.equals(getData())) {
					getPinElementColorDescriptor(it, debugContext, pinProvider, colorState, rm);
					return;
				}

				IPinElementColorDescriptor desc = handle.getPinElementColorDescriptor();
				if (desc == null) {
					getPinElementColorDescriptor(it, debugContext, pinProvider, colorState, rm);
					return;
				}

				colorState.desc = desc;
				int overlayColor = desc.getOverlayColor();

				// The first pinned descriptor fixes the color that all later ones must match.
				if (colorState.color == -1) {
					colorState.color = overlayColor;
				}

				// Example: overlay colors 3 then 3 return the second descriptor; 3 then 5 return
				// the default as soon as the 5 is seen, and the remaining handles are never
				// checked.
				if (colorState.color != overlayColor) {
					rm.setData(PinCloneUtils.getDefaultPinElementColorDescriptor());
					rm.done();
				} else {
					getPinElementColorDescriptor(it, debugContext, pinProvider, colorState, rm);
				}
			}
		});
	}

	private static void isPinnedTo(final Iterator<IPinElementHandle> it, final Object debugContext,
			final GdbPinProvider pinProvider, final DataRequestMonitor<Boolean> rm) {
		if (!it.hasNext()) {
			rm.setData(false);
			rm.done();
			return;
		}

		final IPinElementHandle handle = it.next();
		pinProvider.isPinnedTo(debugContext, handle, new DataRequestMonitor<Boolean>(ImmediateExecutor.getInstance(), rm) {
			@Override
			protected void handleSuccess() {
				// A true answer ends the walk early, so later handles are not queried.
				if (Boolean.TRUE.equals(getData())) {
					rm.setData(true);
					rm.done();
				} else {
					isPinnedTo(it, debugContext, pinProvider, rm);
				}
			}
		});
	}
}
