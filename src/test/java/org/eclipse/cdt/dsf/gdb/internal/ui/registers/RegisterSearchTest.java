/*
 * Drives the register search of a RegistersPart, built in a new shell for each test. It sets the
 * find field's text and fires key events straight at its listeners, then reads back the tree
 * selection and the match counter label. The other tests call RegisterTreeScanner directly to
 * check how a query becomes a pattern, how register names are cut from item text, how deep a scan
 * goes, and how item paths are built and resolved.
 */
package org.eclipse.cdt.dsf.gdb.internal.ui.registers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.cdt.dsf.gdb.TestUi;
import org.eclipse.cdt.dsf.gdb.example.GdbToolsExample.RegistersPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RegisterSearchTest {

	private Shell shell;
	private RegistersPart registers;

	@BeforeEach
	void showRegisters() {
		shell = new Shell(TestUi.DISPLAY);
		registers = new RegistersPart(shell);
	}

	@AfterEach
	void close() {
		shell.dispose();
	}

	private String counter() {
		// The counter is the Label that comes second among the find field's siblings, and holds
		// text such as "1/2".
		return ((Label) registers.findField.getParent().getChildren()[1]).getText();
	}

	private String selected() {
		TreeItem[] selection = registers.tree.getSelection();
		// The register name is taken as the first space-separated word of the selected item; with
		// nothing selected the result is null.
		return selection.length == 0 ? null : selection[0].getText().split(" ")[0];
	}

	private void type(String query) {
		registers.findField.setText(query);
		// Pumping the display for 400 ms lets the search that follows the text change finish
		// before the checks.
		TestUi.pump(400);
	}

	private void press(int key, int state) {
		// The KeyDown event is built by hand, with keyCode and stateMask only, and given straight
		// to the find field's listeners.
		Event event = new Event();
		event.keyCode = key;
		event.stateMask = state;
		registers.findField.notifyListeners(SWT.KeyDown, event);
	}

	@Test
	void typingSelectsTheFirstMatchingRegister() {
		assertFalse(registers.tree.getItem(0).getExpanded());
		type("ax");
		// The first group starts collapsed; a match inside it expands it and selects rax, the
		// first of the two matches.
		assertTrue(registers.tree.getItem(0).getExpanded());
		assertEquals("rax", selected());
		assertEquals("1/2", counter());
	}

	@Test
	void keysMoveThroughMatchesAndWrap() {
		// Matching ignores case, and '?' stands for exactly one character, so the query matches
		// four registers.
		type("R?X");
		assertEquals("1/4", counter());
		// Arrow up from the first match wraps to the last (4/4), and Enter then wraps forward to
		// the first.
		press(SWT.ARROW_UP, 0);
		assertEquals("rdx", selected());
		assertEquals("4/4", counter());
		press(SWT.CR, 0);
		assertEquals("rax", selected());
		press(SWT.ARROW_DOWN, 0);
		press(SWT.CR, 0);
		assertEquals("rcx", selected());
		// Shift+Enter steps back one match, taking the counter from 3/4 to 2/4.
		press(SWT.CR, SWT.SHIFT);
		assertEquals("2/4", counter());

		// A register selected by hand is where the next move starts.
		registers.tree.setSelection(registers.tree.getItem(0).getItem(3));
		press(SWT.ARROW_DOWN, 0);
		assertEquals("rax", selected());
		assertEquals("1/4", counter());
	}

	@Test
	void wildcardsNoMatchBlankAndEscape() {
		// '*' stands for any run of characters, so "e*x" selects eax as the first of four matches.
		type("e*x");
		assertEquals("eax", selected());
		assertEquals("1/4", counter());
		type("zz");
		assertEquals("0/0", counter());
		// With no matches the counter reads 0/0; a query of spaces only clears it.
		type("   ");
		assertEquals("", counter());
		type("ax");
		press(SWT.ESC, 0);
		TestUi.pump(400);
		assertEquals("", registers.findField.getText());
		assertEquals("", counter());
	}

	@Test
	void queriesBecomeWholeNamePatterns() {
		// A null or blank query gives no pattern at all.
		assertNull(RegisterTreeScanner.compilePattern(null));
		assertNull(RegisterTreeScanner.compilePattern(" \t"));
		// The query is trimmed, matching ignores case, '.' must match itself, and the name may
		// have text before and after the match, so whole-name matches() still finds it.
		Pattern dotted = RegisterTreeScanner.compilePattern(" m.0 ");
		assertTrue(dotted.matcher("XMM.0").matches());
		assertFalse(dotted.matcher("xmm0").matches());
		Pattern wild = RegisterTreeScanner.compilePattern("r?x");
		assertTrue(wild.matcher("rax").matches());
		assertFalse(wild.matcher("rx").matches());
		assertTrue(RegisterTreeScanner.compilePattern("s*p").matcher("rsp_stack_top").matches());
	}

	@Test
	void namesAreCutAtValueOrDescriptionOrTakenFromTheFirstColumn() {
		Tree tree = new Tree(shell, SWT.NONE);
		// The name ends before " - " or " = ", whichever comes first; a separator at the very
		// start does not cut, and only the leading space is dropped.
		new TreeItem(tree, SWT.NONE).setText("rax - acc = 5");
		new TreeItem(tree, SWT.NONE).setText("rbx = 0x1 - base");
		new TreeItem(tree, SWT.NONE).setText(" = rcx");
		Pattern any = RegisterTreeScanner.compilePattern("*");
		assertEquals(List.of("rax", "rbx", "= rcx"), names(tree, any));

		Tree columns = new Tree(shell, SWT.NONE);
		new TreeColumn(columns, SWT.NONE);
		new TreeColumn(columns, SWT.NONE);
		// When the tree has columns, the whole text of the first column is the name, with no
		// cutting.
		new TreeItem(columns, SWT.NONE).setText(new String[] { "rip = main", "0x401136" });
		assertEquals(List.of("rip = main"), names(columns, any));
	}

	@Test
	void scanStopsAtTheDepthLimitAndPathsRoundTrip() {
		Tree tree = new Tree(shell, SWT.NONE);
		TreeItem level = new TreeItem(tree, SWT.NONE);
		level.setText("r0");
		new TreeItem(tree, SWT.NONE).setText("r1");
		// Builds a chain r0 > r10 > r20 > r30 > r40; every level also gets an "x" sibling first,
		// so each r child sits at index 1.
		for (int depth = 1; depth < 5; depth++) {
			new TreeItem(level, SWT.NONE).setText("x" + depth);
			level = new TreeItem(level, SWT.NONE);
			level.setText("r" + depth + "0");
		}
		// Items are listed depth first, and the scan stops below the third level, so r30 and r40
		// are left out while r1 still follows.
		assertEquals(List.of("r0", "r10", "r20", "r1"), names(tree, RegisterTreeScanner.compilePattern("r")));

		// The path r0 > r10 > r20 > x3 gives the child indices 0, 1, 1, 0.
		TreeItem deep = tree.getItem(0).getItem(1).getItem(1).getItem(0);
		int[] path = RegisterTreeScanner.pathOf(tree, deep);
		assertArrayEquals(new int[] { 0, 1, 1, 0 }, path);
		assertEquals(deep, RegisterTreeScanner.resolve(tree, path));
		// An index with no child behind it, or an empty path, resolves to null.
		assertNull(RegisterTreeScanner.resolve(tree, new int[] { 0, 7 }));
		assertNull(RegisterTreeScanner.resolve(tree, new int[0]));
	}

	private static List<String> names(Tree tree, Pattern pattern) {
		// collect returns match objects; only their name field is kept here.
		return RegisterTreeScanner.collect(tree, pattern).stream().map(m -> m.name).collect(Collectors.toList());
	}
}
