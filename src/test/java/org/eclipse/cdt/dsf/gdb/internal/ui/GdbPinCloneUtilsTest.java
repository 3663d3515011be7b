package org.eclipse.cdt.dsf.gdb.internal.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.debug.internal.ui.pinclone.PinCloneUtils;
import org.eclipse.cdt.debug.ui.IPinProvider;
import org.eclipse.cdt.debug.ui.IPinProvider.IPinElementColorDescriptor;
import org.eclipse.cdt.debug.ui.IPinProvider.IPinElementHandle;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.gdb.example.GdbToolsExample;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.junit.jupiter.api.Test;

class GdbPinCloneUtilsTest {

	private final IDMContext thread1 = () -> "1";
	/**
	 * Returns the same value as thread1 but is a separate lambda, equal only to itself, so
	 * GdbPinProvider's equals check treats handles on it as pinned elsewhere.
	 */
	private final IDMContext thread2 = () -> "1";
	/** The selected debug context, adapting to the GDB pin provider. */
	private final Object selected = vmContext(thread1, new GdbPinProvider());

	/**
	 * getAdapter answers the provider whatever type is asked; handles pass null, since their
	 * contexts are only compared, never adapted.
	 */
	private static IDMVMContext vmContext(IDMContext dmc, IPinProvider provider) {
		return (IDMVMContext) GdbToolsExample.standIn(Map.of("getDMContext", a -> dmc, "getAdapter", a -> provider),
				IDMVMContext.class);
	}

	private static IPinElementHandle handle(IDMContext pinnedTo, IPinElementColorDescriptor color) {
		Object context = vmContext(pinnedTo, null);
		return (IPinElementHandle) GdbToolsExample.standIn(
				Map.of("getDebugContext", a -> context, "getPinElementColorDescriptor", a -> color),
				IPinElementHandle.class);
	}

	/**
	 * ImmediateExecutor lets the monitor finish within call.accept, so result is filled before the
	 * size check; a monitor that fails or never completes leaves it empty and the assertion fails.
	 */
	private static <V> V complete(java.util.function.Consumer<DataRequestMonitor<V>> call) {
		List<Object> result = new java.util.ArrayList<>();
		call.accept(new DataRequestMonitor<V>(ImmediateExecutor.getInstance(), null) {
			@Override
			protected void handleSuccess() {
				result.add(getData());
			}
		});
		assertEquals(1, result.size(), "the monitor completes once");
		@SuppressWarnings("unchecked")
		V data = (V) result.get(0);
		return data;
	}

	private static Set<IPinElementHandle> set(IPinElementHandle... handles) {
		return new LinkedHashSet<>(List.of(handles));
	}

	private boolean pinned(Set<IPinElementHandle> handles, Object context) {
		return complete(rm -> GdbPinCloneUtils.isPinnedTo(handles, context, rm));
	}

	private IPinElementColorDescriptor color(Set<IPinElementHandle> handles, Object context) {
		return complete(rm -> GdbPinCloneUtils.getPinElementColorDescriptor(handles, context, rm));
	}

	@Test
	void pinnedWhenAnyHandleIsPinnedToTheContext() {
		assertEquals(true, pinned(set(handle(thread2, null), handle(thread1, null)), selected));
	}

	@Test
	void notPinnedForOtherContextsEmptySetsAndOtherProviders() {
		assertEquals(false, pinned(set(handle(thread2, null)), selected));
		assertEquals(false, pinned(set(), selected));
		assertEquals(false, pinned(set(handle(thread1, null)), new Object()));
		assertEquals(false, pinned(set(handle(thread1, null)), vmContext(thread1, new IPinProvider() {
		})));
	}

	@Test
	void sharedColorOfThePinnedHandles() {
		// red and alsoRed are distinct descriptors with the same overlay 2, blue sits on thread2
		// and is not pinned, and the null color on thread1 is expected to be passed over, so the
		// shared color is 2.
		IPinElementColorDescriptor red = () -> 2;
		IPinElementColorDescriptor alsoRed = () -> 2;
		IPinElementColorDescriptor blue = () -> 5;
		assertEquals(2, color(set(handle(thread1, red), handle(thread2, blue), handle(thread1, alsoRed),
				handle(thread1, null)), selected).getOverlayColor());
	}

	@Test
	void defaultColorForConflictsNoColorEmptySetsAndOtherProviders() {
		IPinElementColorDescriptor defaults = PinCloneUtils.getDefaultPinElementColorDescriptor();
		assertSame(defaults, color(set(handle(thread1, () -> 2), handle(thread1, () -> 5)), selected));
		assertSame(defaults, color(set(handle(thread1, null), handle(thread2, () -> 2)), selected));
		assertSame(defaults, color(set(), selected));
		// A plain string context is expected to get the defaults, as is a context adapting to a
		// provider that overrides nothing.
		assertSame(defaults, color(set(handle(thread1, () -> 2)), "not adaptable"));
		assertSame(defaults, color(set(handle(thread1, () -> 2)), vmContext(thread1, new IPinProvider() {
		})));
	}
}
