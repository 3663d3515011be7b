/*
 * Tests the memory refresh actions on two memory blocks, at 0x1000 and 0x2000, shown in a
 * MemoryPart. Setup fills the target with 0x11 and shows it, then changes everything to 0x22, and
 * checks that a plain rendering refresh still shows the cached 0x11. Each test runs a refresh, and
 * fresh() tells which renderings now show 0x22. The tests cover the force-refresh action with and
 * without a synchronized rendering and with exclusion on, the choice of rendering made by
 * refresh-from-selected, the refresh of a whole session, an ended session, and waiting on the
 * session executor.
 */
package org.eclipse.cdt.dsf.gdb.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.debug.model.DsfMemoryBlock;
import org.eclipse.cdt.dsf.gdb.TestUi;
import org.eclipse.cdt.dsf.gdb.example.GdbToolsExample;
import org.eclipse.cdt.dsf.gdb.example.GdbToolsExample.BytesRendering;
import org.eclipse.cdt.dsf.gdb.example.GdbToolsExample.MemoryPart;
import org.eclipse.cdt.dsf.gdb.internal.AddressExclusionManager;
import org.eclipse.cdt.dsf.gdb.internal.AddressExclusionManager.AddressRange;
import org.eclipse.cdt.dsf.mi.service.MIMemory;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.utils.Addr64;
import org.eclipse.debug.core.model.MemoryByte;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewActionDelegate;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MemoryRefreshTest {

	/**
	 * 0x3000 bytes hold both blocks and the rows shown from them.
	 */
	private final byte[] target = new byte[0x3000];
	private Shell shell;
	private DsfSession session;
	private DsfMemoryBlock[] blocks;
	private MemoryPart memory;
	private String[] before;

	@BeforeEach
	void showBlocks() {
		Arrays.fill(target, (byte) 0x11);
		session = GdbToolsExample.startSession(target);
		blocks = GdbToolsExample.addMemoryBlocks(session, 0x1000, 0x2000);
		shell = new Shell(TestUi.DISPLAY);
		memory = new MemoryPart(shell, blocks);
		before = shown();
		// The running program changes memory; the views still show what they cached.
		Arrays.fill(target, (byte) 0x22);
		// This is the baseline: a plain refresh does not read memory again, so the text stays as
		// before.
		memory.renderings.forEach(BytesRendering::refresh);
		assertEquals(Arrays.asList(before), Arrays.asList(shown()));
	}

	@AfterEach
	void close() {
		shell.dispose();
		DsfSession.endSession(session);
		// The exclusion manager is shared between tests and one test enables it, so it is reset
		// here.
		AddressExclusionManager.getInstance().setEnabled(false);
		AddressExclusionManager.getInstance().setExclusionRanges(List.of());
	}

	private String[] shown() {
		return memory.renderings.stream().map(r -> ((Text) r.getControl()).getText()).toArray(String[]::new);
	}

	private static boolean fresh(String shown) {
		// Fresh means a 22 byte is shown, no 11 is left, and no byte is marked unreadable with ??.
		return shown.contains(" 22 ") && !shown.contains("11") && !shown.contains("??");
	}

	private void runAction(IViewActionDelegate action) {
		// The action gets the part's view through init, and is run with a null action argument.
		action.init(memory.view);
		action.run(null);
	}

	@Test
	void refreshCurrentPageReadsTheSynchronizedRenderingAgain() {
		// Selecting rendering 1 makes it the synchronized one; only it is read again, and
		// rendering 0 keeps its old text.
		memory.select(memory.renderings.get(1));
		runAction(new MemoryForceRefreshAction());
		assertEquals(before[0], shown()[0]);
		assertTrue(fresh(shown()[1]), shown()[1]);
	}

	@Test
	void refreshCurrentPageWithoutSynchronizedRenderingRefreshesEveryRendering() {
		runAction(new MemoryForceRefreshAction());
		assertTrue(fresh(shown()[0]) && fresh(shown()[1]), String.join("\n", shown()));
	}

	@Test
	void refreshCurrentPageReadsExcludedAddressesAndRestoresExclusion() {
		AddressExclusionManager manager = AddressExclusionManager.getInstance();
		// The first 16 bytes of block 0 are excluded; a force refresh still reads them and leaves
		// exclusion enabled afterwards.
		manager.setExclusionRanges(List.of(new AddressRange(BigInteger.valueOf(0x1000), BigInteger.valueOf(0x100F))));
		manager.setEnabled(true);
		memory.select(memory.renderings.get(0));
		runAction(new MemoryForceRefreshAction());
		assertTrue(fresh(shown()[0]), shown()[0]);
		assertTrue(manager.isEnabled());
	}

	@Test
	void refreshFromSelectedRenderingReadsTheSelectedOneAgain() {
		memory.selection = new StructuredSelection(memory.renderings.get(1));
		runAction(new RefreshFromSelectedRenderingAction());
		assertEquals(before[0], shown()[0]);
		assertTrue(fresh(shown()[1]), shown()[1]);
	}

	@Test
	void refreshFromSelectedRenderingFallsBackToFirstPaneAndSkipsRenderingsNoPaneHolds() {
		// With no selection, the rendering of the first pane is refreshed and the second one is
		// left as it was.
		runAction(new RefreshFromSelectedRenderingAction());
		assertTrue(fresh(shown()[0]), shown()[0]);
		assertEquals(before[1], shown()[1]);

		// This rendering belongs to no pane; selecting it refreshes nothing in the panes, and its
		// own refresh still shows its old text, so its block's cache was not cleared.
		BytesRendering loose = new BytesRendering(blocks[1], shell);
		String looseBefore = ((Text) loose.getControl()).getText();
		memory.selection = new StructuredSelection(loose);
		runAction(new RefreshFromSelectedRenderingAction());
		assertEquals(before[1], shown()[1]);
		loose.refresh();
		assertEquals(looseBefore, ((Text) loose.getControl()).getText());
	}

	@Test
	void refreshAllMemoryBlocksReadsEveryBlockOfTheSessionOnly() {
		byte[] otherTarget = new byte[0x3000];
		// A second session with its own target and block: its rendering must not change, even
		// though its target byte changes.
		DsfSession other = GdbToolsExample.startSession(otherTarget);
		DsfMemoryBlock[] foreign = GdbToolsExample.addMemoryBlocks(other, 0x1000);
		MemoryPart otherMemory = new MemoryPart(shell, foreign);
		String foreignBefore = ((Text) otherMemory.renderings.get(0).getControl()).getText();
		otherTarget[0x1000] = 0x33;
		List<Object> events = new ArrayList<>();
		session.addServiceEventListener(events::add);

		MemoryForceRefreshAction.refreshAllMemoryBlocks(session);

		// Both blocks of the session are read again and two events are posted, the first one for
		// block 0's context.
		assertTrue(TestUi.waitFor(() -> fresh(shown()[0]) && fresh(shown()[1]) && events.size() == 2),
				String.join("\n", shown()));
		assertEquals(blocks[0].getContext(), ((MIMemory.MemoryChangedEvent) events.get(0)).getDMContext());
		TestUi.pump(100);
		assertEquals(foreignBefore, ((Text) otherMemory.renderings.get(0).getControl()).getText());
		DsfSession.endSession(other);
	}

	@Test
	void refreshAllMemoryBlocksDoesNothingForAnEndedSession() throws Exception {
		// Once the session has ended, refreshing does nothing: the views keep 0x11 and the block
		// still answers from its cache.
		DsfSession.endSession(session);
		MemoryForceRefreshAction.refreshAllMemoryBlocks(session);
		TestUi.pump(100);
		assertEquals(Arrays.asList(before), Arrays.asList(shown()));
		assertEquals(0x11, blocks[0].getBytesFromAddress(BigInteger.valueOf(0x1000), 32)[5].getValue());
	}

	@Test
	void refreshesWaitForTheSessionExecutorBeforeClearingTheMemoryServiceCaches() throws Exception {
		MIMemory service = session.getService(MIMemory.class);
		memory.select(memory.renderings.get(0));
		memory.selection = new StructuredSelection(memory.renderings.get(0));
		byte value = 0x33;
		for (IViewActionDelegate action : List.of(new MemoryForceRefreshAction(), new RefreshFromSelectedRenderingAction())) {
			// Each action gets a new fill value, 0x34 and then 0x35, so its own read shows in the
			// first row.
			Arrays.fill(target, ++value);
			CountDownLatch reading = new CountDownLatch(1);
			// A request on the executor reads the same byte twice; the service's caches must not
			// change under it.
			Future<Boolean> sameByte = session.getExecutor().submit(() -> {
				byte first = readByte(service, 0x1000);
				// The latch makes sure the action runs only after the first read, while the task
				// is still sleeping on the executor.
				reading.countDown();
				Thread.sleep(500);
				// The second read matches the first only if the action waited for this task before
				// clearing the service's caches.
				return readByte(service, 0x1000) == first;
			});
			reading.await();
			runAction(action);
			assertTrue(sameByte.get(), action.getClass().getSimpleName());
			// After the action, the first row starts with the new value, so that refresh did read
			// memory again.
			assertTrue(shown()[0].startsWith(String.format("1000: %02x ", value)), shown()[0]);
		}
	}

	private byte readByte(MIMemory service, long address) {
		// The monitor completes on the calling thread, and getData is read right after the call.
		DataRequestMonitor<MemoryByte[]> rm = new DataRequestMonitor<>(ImmediateExecutor.getInstance(), null);
		// Asks for one word of one byte at the address, with offset 0.
		service.getMemory(blocks[0].getContext(), new Addr64(address), 0, 1, 1, rm);
		return rm.getData()[0].getValue();
	}
}
