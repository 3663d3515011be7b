/*
 * Tests the address exclusion dialog, opened without blocking, against the AddressExclusionManager
 * singleton. The singleton is shared, so it is set to disabled with no ranges both before and
 * after each test. Nested modal dialogs, such as range entry and error messages, run their own
 * event loop; timers scheduled before the click find them by title and answer them from inside
 * that loop. The tests check adding, editing, removing and clearing ranges in the table, the
 * validation previews and messages, that OK writes to the manager and Cancel does not, and that
 * reads skip excluded bytes.
 */
package org.eclipse.cdt.dsf.gdb.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.cdt.dsf.debug.model.DsfMemoryBlock;
import org.eclipse.cdt.dsf.gdb.TestUi;
import org.eclipse.cdt.dsf.gdb.example.GdbToolsExample;
import org.eclipse.cdt.dsf.gdb.internal.AddressExclusionManager;
import org.eclipse.cdt.dsf.gdb.internal.AddressExclusionManager.AddressRange;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.model.MemoryByte;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AddressExclusionDialogTest {

	private final AddressExclusionManager manager = AddressExclusionManager.getInstance();
	private Shell parent;
	private Shell dialog;
	private final List<String> messages = new ArrayList<>();

	@BeforeEach
	void openDialog() {
		// The manager is reset before open so the dialog starts with exclusion off and an empty
		// table.
		manager.setEnabled(false);
		manager.setExclusionRanges(List.of());
		open();
	}

	private void open() {
		parent = new Shell(TestUi.DISPLAY);
		AddressExclusionDialog d = new AddressExclusionDialog(parent);
		// With blocking off, open returns at once, and the dialog's shell is then found by its
		// title.
		d.setBlockOnOpen(false);
		d.open();
		dialog = TestUi.shell("Address Exclusion Settings");
	}

	@AfterEach
	void close() {
		parent.dispose();
		manager.setEnabled(false);
		manager.setExclusionRanges(List.of());
	}

	private static void click(Shell shell, String label) {
		Button button = TestUi.find(shell, Button.class).stream().filter(b -> label.equals(b.getText())).findFirst().get();
		// A check box flips its state; for any other button the expression is always true. The
		// Selection event is then fired by hand, with no event object.
		button.setSelection(!button.getSelection() || (button.getStyle() & SWT.CHECK) == 0);
		button.notifyListeners(SWT.Selection, null);
	}

	/** Clicks the button of the main dialog; the nested dialog it opens is handed to the answer. */
	private void clickAnswering(String label, String nestedTitle, Consumer<Shell> answer) {
		boolean[] answered = new boolean[1];
		Runnable[] poll = new Runnable[1];
		poll[0] = () -> {
			Shell nested = TestUi.shell(nestedTitle);
			if (nested == null) {
				TestUi.DISPLAY.timerExec(20, poll[0]);
			} else {
				answered[0] = true;
				answer.accept(nested);
			}
		};
		// The poll has to be scheduled before the click, because clicking a button that opens a
		// modal dialog does not return until that dialog closes.
		TestUi.DISPLAY.timerExec(20, poll[0]);
		click(dialog, label);
		// The nested dialog's title is the failure message if it never showed up.
		assertTrue(answered[0], nestedTitle);
	}

	/** Fills the range dialog, shows the preview to the check, presses OK and closes any message. */
	private void fillRange(Shell rangeDialog, String start, String size) {
		List<Text> fields = TestUi.find(rangeDialog, Text.class);
		// The first Text field is the start address and the second is the size.
		fields.get(0).setText(start);
		fields.get(1).setText(size);
		pressAnsweringMessages(rangeDialog, "OK");
	}

	private void pressAnsweringMessages(Shell shell, String label) {
		// One poll per message title: each one records the text of the message's labels and closes
		// it, or polls again as long as the range shell is open. A poll whose message never
		// appears stops once the shell is disposed.
		for (String title : new String[] { "Validation Error", "Invalid Input", "Selection Error" }) {
			Runnable[] poll = new Runnable[1];
			poll[0] = () -> {
				Shell message = TestUi.shell(title);
				if (message != null) {
					messages.add(TestUi.find(message, Label.class).stream().map(Label::getText)
							.reduce("", String::concat));
					message.close();
				} else if (!shell.isDisposed()) {
					TestUi.DISPLAY.timerExec(20, poll[0]);
				}
			};
			TestUi.DISPLAY.timerExec(20, poll[0]);
		}
		click(shell, label);
		// The short pump lets the work that follows the button press finish.
		TestUi.pump(50);
	}

	private static String preview(Shell rangeDialog, String start, String size) {
		List<Text> fields = TestUi.find(rangeDialog, Text.class);
		fields.get(0).setText(start);
		fields.get(1).setText(size);
		List<Label> labels = TestUi.find(rangeDialog, Label.class);
		// Setting the fields updates the fourth Label, which previews the end address or the input
		// error.
		return labels.get(3).getText();
	}

	private Table table() {
		return TestUi.find(dialog, Table.class).get(0);
	}

	@Test
	void addedRangeIsStoredOnOk() {
		click(dialog, "Enable address exclusion");
		clickAnswering("Add...", "Add Exclusion Range", s -> fillRange(s, "0x1000", "0x10"));
		assertEquals("0x1000", table().getItem(0).getText(0));
		// The end is inclusive: start plus size minus one, so 0x1000 with size 0x10 ends at
		// 0x100F.
		assertEquals("0x100F", table().getItem(0).getText(1));
		click(dialog, "OK");

		// Only OK writes the enabled flag and the table's ranges to the manager.
		assertTrue(manager.isEnabled());
		AddressRange range = manager.getExclusionRanges().get(0);
		assertEquals(BigInteger.valueOf(0x1000), range.start);
		assertEquals(BigInteger.valueOf(0x100F), range.end);
	}

	@Test
	void addRangeValidatesAndStaysOpenOnBadInput() {
		clickAnswering("Add...", "Add Exclusion Range", s -> {
			// A start without 0x is read as hex, and the size defaults to decimal: 0xA000 + 16 - 1
			// gives 0xA00F.
			assertEquals("-", preview(s, "", "16"));
			assertEquals("Invalid input", preview(s, "xyz", "16"));
			assertEquals("Size must be > 0", preview(s, "A000", "0"));
			assertEquals("0xA00F", preview(s, "A000", "16"));
			// Each bad input shows an error message and leaves the range dialog open; Cancel
			// closes it.
			fillRange(s, "", "16");
			fillRange(s, "xyz", "16");
			fillRange(s, "A000", "0");
			assertFalse(s.isDisposed());
			click(s, "Cancel");
		});
		assertEquals(List.of("Please enter both start address and size",
				"Invalid format. Start address should be hex, size can be decimal or hex (with '0x' prefix).",
				"Size must be greater than 0"), messages);
		assertEquals(0, table().getItemCount());
	}

	@Test
	void editReplacesInPlaceRemoveAndClearDropAndCancelKeepsTheManager() {
		manager.setExclusionRanges(List.of(new AddressRange(BigInteger.valueOf(0x100), BigInteger.valueOf(0x10F)),
				new AddressRange(BigInteger.valueOf(0x200), BigInteger.valueOf(0x20F))));
		// The dialog is opened again so it loads the two ranges just stored; the manager is then
		// changed so the later Cancel can be told apart.
		parent.dispose();
		open();
		manager.setExclusionRanges(List.of(new AddressRange(BigInteger.ONE, BigInteger.TWO)));

		// With no row selected, Edit shows a message and opens no dialog.
		pressAnsweringMessages(dialog, "Edit...");
		assertEquals(List.of("Please select exactly one range to edit."), messages);

		table().setSelection(1);
		clickAnswering("Edit...", "Edit Exclusion Range", s -> {
			List<Text> fields = TestUi.find(s, Text.class);
			// The fields show the start in hex with no prefix and the size in decimal: 0x20F -
			// 0x200 + 1 gives 16.
			assertEquals("200", fields.get(0).getText());
			assertEquals("16", fields.get(1).getText());
			// The new range is 0x300 + 0x20 - 1, ending at 0x31F, and it takes the same row.
			fillRange(s, "300", "0x20");
		});
		assertEquals("0x300", table().getItem(1).getText(0));
		assertEquals("0x31F", table().getItem(1).getText(1));

		table().setSelection(0);
		click(dialog, "Remove");
		assertEquals(1, table().getItemCount());
		assertEquals("0x300", table().getItem(0).getText(0));
		click(dialog, "Clear All");
		assertEquals(0, table().getItemCount());

		// Cancel leaves the manager holding the 1..2 range that was set after the dialog opened.
		click(dialog, "Cancel");
		assertEquals(BigInteger.ONE, manager.getExclusionRanges().get(0).start);
	}

	@Test
	void excludedAddressesAreNotReadWhileExclusionIsOn() throws Exception {
		byte[] target = new byte[0x100];
		target[0x10] = 7;
		target[0x11] = 8;
		// Start and end are equal, so exactly one byte, 0x11, is excluded.
		manager.setExclusionRanges(List.of(new AddressRange(BigInteger.valueOf(0x11), BigInteger.valueOf(0x11))));
		manager.setEnabled(true);
		// Reading three bytes at 0x10 covers the excluded byte and one byte on each side of it.
		MemoryByte[] bytes = read(target);
		assertTrue(bytes[0].isReadable() && bytes[0].getValue() == 7);
		assertFalse(bytes[1].isReadable());
		assertTrue(bytes[2].isReadable());

		manager.setEnabled(false);
		assertEquals(8, read(target)[1].getValue());
	}

	private static MemoryByte[] read(byte[] target) throws Exception {
		DsfSession session = GdbToolsExample.startSession(target);
		DsfMemoryBlock block = GdbToolsExample.addMemoryBlocks(session, 0x10)[0];
		DsfSession.endSession(session);
		return block.getBytesFromAddress(BigInteger.valueOf(0x10), 3);
	}
}
