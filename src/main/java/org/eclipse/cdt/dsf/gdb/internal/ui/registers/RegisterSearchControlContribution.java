/*
 * Adds a find field and a match counter next to it, and drives selection in the Registers view's
 * tree from what is typed. Each edit bumps fGeneration and starts a debounce timer. When the timer
 * fires, search finds the tree, has RegisterTreeScanner expand the groups and collect the matching
 * rows, and selects the first one. It then arms up to three more timed rescans, because the tree
 * may still be filling in. fMatches and fCurrentIndex are shared by search, moveSelection,
 * selectMatch and updateStatus. Any timer whose captured generation no longer equals fGeneration
 * returns without doing anything, so only the latest query acts on the tree.
 */
package org.eclipse.cdt.dsf.gdb.internal.ui.registers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.debug.ui.IDebugView;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;

/**
 * Toolbar control contribution adding a find-register field to the Registers
 * view. Typing a query scans the tree (auto-expanding group nodes) and
 * progressively expands and selects the first matching register row (case-
 * insensitive substring, with {@code *} and {@code ?} wildcards).
 * {@code Enter} / {@code Shift+Enter} cycle forward / backward through matches.
 */
public class RegisterSearchControlContribution extends WorkbenchWindowControlContribution {

	/**
	 * Compared both with the active part's site id and with each view reference id in
	 * findRegisterTree.
	 */
	private static final String REGISTER_VIEW_ID = "org.eclipse.debug.ui.RegisterView"; //$NON-NLS-1$

	/**
	 * Delay between the last keystroke and the first scan; typing again within it replaces the
	 * pending scan.
	 */
	private static final int DEBOUNCE_MS = 250;
	/** Successive match scans once the model repopulates (selection is re-resolved each time). */
	private static final int[] RESCAN_DELAYS = {200, 500, 1000};

	private static final String MESSAGE =
		"Find register..."; //$NON-NLS-1$
	private static final String TOOLTIP =
		"Find a register by name (case-insensitive substring, * and ? wildcards).\n" //$NON-NLS-1$
			+ "Enter: next match    Shift+Enter: previous match    Esc: clear"; //$NON-NLS-1$

	private Text fText;
	private Label fStatus;

	/** Current match list and the index of the currently selected match; guarded by the UI thread. */
	private List<RegisterTreeScanner.Match> fMatches = Collections.emptyList();
	/**
	 * -1 means no match is selected; updateStatus then shows 0 as the current position, for
	 * example "0/4".
	 */
	private int fCurrentIndex = -1;
	/** Bumped on every {@link #scheduleSearch()}; pending deferred runs for older values abort. */
	private int fGeneration;

	public RegisterSearchControlContribution() {
		super("org.eclipse.cdt.dsf.gdb.ui.registers.search"); //$NON-NLS-1$
	}

	@Override
	protected Control createControl(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setBackgroundMode(SWT.INHERIT_DEFAULT);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 3;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 3;
		comp.setLayout(layout);

		fText = new Text(comp, SWT.BORDER | SWT.SEARCH | SWT.ICON_CANCEL | SWT.ICON_SEARCH);
		GridData gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		gd.widthHint = 155;
		fText.setLayoutData(gd);
		fText.setMessage(MESSAGE);
		fText.setToolTipText(TOOLTIP);

		fStatus = new Label(comp, SWT.RIGHT);
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		gd.widthHint = 48;
		fStatus.setLayoutData(gd);
		// Blank until there is a real result; confirms trimmed-empty queries as "no search".
		fStatus.setText(""); //$NON-NLS-1$
		fStatus.setToolTipText(TOOLTIP);

		// Clearing the text with Esc also fires this listener, so the status goes blank through
		// the normal search path.
		fText.addModifyListener(e -> scheduleSearch());
		fText.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				switch (e.keyCode) {
				case SWT.CR:
				case SWT.KEYPAD_CR:
					// Setting doit to false keeps the Text widget from also handling the key, such
					// as moving the caret on the arrow keys.
					e.doit = false;
					moveSelection((e.stateMask & SWT.SHIFT) != 0 ? -1 : 1);
					break;
				case SWT.ARROW_DOWN:
					e.doit = false;
					moveSelection(1);
					break;
				case SWT.ARROW_UP:
					e.doit = false;
					moveSelection(-1);
					break;
				case SWT.ESC:
					e.doit = false;
					fText.setText(""); //$NON-NLS-1$
					break;
				default:
					break;
				}
			}
		});

		// Cancel any pending deferred scan and drop the control-bound cache on disposal.
		fText.addDisposeListener(e -> {
			// Any pending timer runnable compares its captured generation with this field, so
			// bumping it makes that runnable return at once.
			fGeneration++;
			fMatches = Collections.emptyList();
			fCurrentIndex = -1;
		});

		return comp;
	}

	@Override
	protected int computeWidth(Control control) {
		return 215;
	}

	private boolean isControlAlive() {
		return fText != null && !fText.isDisposed() && fStatus != null && !fStatus.isDisposed();
	}

	private void scheduleSearch() {
		if (!isControlAlive()) return;
		// The pre-increment makes this call's value unique, so only the latest timer gets past the
		// check at the start of search.
		final int generation = ++fGeneration;
		// Resetting the index means the coming search has no previous path and selects the first
		// match again; meanwhile the status shows "0/" with the old query's match count.
		fCurrentIndex = -1;
		updateStatus();
		// Field debounce before the first scan; search arms the later rescans itself.
		fText.getDisplay().timerExec(DEBOUNCE_MS, () -> {
			if (!isControlAlive() || generation != fGeneration) return; // Superseded or disposed.
			search(generation, 0);
		});
	}

	/**
	 * Scans the Registers view and selects the first match when none was selected before. Re-scans on
	 * a short cadence ({@link #RESCAN_DELAYS}): always for the first rescans, later only while the
	 * match count still changes, so register-group trees still populating at debounce time get all
	 * matches. Aborts on disposal and when {@code generation} is stale (superseded by a new query).
	 */
	private void search(int generation, int attempt) {
		if (!isControlAlive() || generation != fGeneration) return; // Disposed or superseded.
		final Pattern pattern = RegisterTreeScanner.compilePattern(fText.getText());
		if (pattern == null) {
			fMatches = Collections.emptyList();
			fCurrentIndex = -1;
			updateStatus();
			return;
		}
		final Tree tree = findRegisterTree();
		if (tree == null) {
			fMatches = Collections.emptyList();
			fCurrentIndex = -1;
			updateStatus();
			return;
		}

		// Snapshot the previously selected match before this scan expands groups and rewrites fMatches.
		final int[] previousPath = (fCurrentIndex >= 0 && fCurrentIndex < fMatches.size())
				? fMatches.get(fCurrentIndex).path : null;
		final int previousCount = fMatches.size();

		// Expand the groups (depth 0) so their registers enter the scan.
		if (attempt == 0 || (fMatches.isEmpty() && attempt == 1)) RegisterTreeScanner.expandGroups(tree);

		List<RegisterTreeScanner.Match> collected = RegisterTreeScanner.collect(tree, pattern);
		fMatches = collected;
		// Looks up the earlier selection by path in the new list; if that row no longer matches,
		// the index becomes -1 and nothing is selected again.
		fCurrentIndex = indexOfPath(collected, previousPath);
		if (previousPath == null && !collected.isEmpty()) {
			selectMatch(0); // Auto-select the first match (expand + select).
		} else {
			updateStatus();
			// The selected match, if present, keeps selection and visibility across rescans.
		}

		// With delays {200, 500, 1000}: attempt 0 always schedules attempt 1 after 200 ms, and
		// attempt 1 always schedules attempt 2 after 500 ms. Attempt 2 schedules attempt 3 after
		// 1000 ms only if the count changed, and attempt 3 never schedules, so a query runs at
		// most four scans.
		if (attempt < RESCAN_DELAYS.length && (attempt < 2 || collected.size() != previousCount)) {
			final int nextAttempt = attempt + 1;
			fText.getDisplay().timerExec(RESCAN_DELAYS[attempt], () -> search(generation, nextAttempt));
		}
	}

	private void moveSelection(int direction) {
		// Work on the existing matches: no rescan needed since a selected row tells the new position.
		List<RegisterTreeScanner.Match> matches = fMatches;
		if (matches.isEmpty()) return;
		int from = fCurrentIndex;
		Tree tree = findRegisterTree();
		// A tree row the user selected by hand counts as the current position if it is one of the
		// matches.
		if (tree != null && tree.getSelectionCount() > 0) {
			int[] sel = RegisterTreeScanner.pathOf(tree, tree.getSelection()[0]);
			int idx = indexOfPath(matches, sel);
			if (idx >= 0) from = idx;
		}
		if (from < 0) from = direction > 0 ? -1 : 0; // No current match: first on next, last on previous.
		// Adding the size keeps the sum non-negative before the modulo. With 5 matches, going back
		// from 0 gives (0 - 1 + 5) % 5 = 4, the last match, and going forward from -1 gives 0.
		int target = (from + direction + matches.size()) % matches.size();
		selectMatch(target);
	}

	private void selectMatch(int index) {
		if (index < 0 || index >= fMatches.size()) return;
		Tree tree = findRegisterTree();
		if (tree == null) return;
		TreeItem item = RegisterTreeScanner.resolve(tree, fMatches.get(index).path);
		// Returns before fCurrentIndex is updated, so the counter keeps its earlier position when
		// the row cannot be resolved.
		if (item == null) return; // Stale path; the next rescan keeps trying.
		try {
			tree.setSelection(item);
			tree.showItem(item);
		} catch (SWTException e) {
			return; // Swallow transient SWT races.
		} catch (IllegalArgumentException e) {
			return;
		}
		// Set only after setSelection and showItem have both succeeded.
		fCurrentIndex = index;
		updateStatus();
	}

	private static int indexOfPath(List<RegisterTreeScanner.Match> matches, int[] path) {
		if (path == null) return -1;
		for (int i = 0; i < matches.size(); i++) {
			// Arrays.equals compares the contents of the paths, because a rescan builds new path
			// arrays.
			if (Arrays.equals(path, matches.get(i).path)) return i;
		}
		return -1;
	}

	private void updateStatus() {
		if (!isControlAlive()) return;
		// A blank or all-space query compiles to null, and then the counter stays empty rather
		// than showing "0/0".
		if (RegisterTreeScanner.compilePattern(fText.getText()) == null) {
			fStatus.setText(""); //$NON-NLS-1$
			return;
		}
		if (fMatches.isEmpty()) {
			fStatus.setText("0/0"); //$NON-NLS-1$
		} else {
			// The display is 1-based, so index 2 of 7 matches shows "3/7".
			fStatus.setText((fCurrentIndex + 1) + "/" + fMatches.size()); //$NON-NLS-1$
		}
	}

	/**
	 * Returns the Registers view's tree. Resolves via the active debug view when it is the Registers view
	 * and falls back to the view references, so the control can search even when another view has focus.
	 */
	private Tree findRegisterTree() {
		IWorkbenchWindow window = getWorkbenchWindow();
		// Falls back to the workbench's active window when the contribution has no window of its
		// own.
		if (window == null) window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null) return null;
		IWorkbenchPage page = window.getActivePage();
		if (page == null) return null;

		IViewPart view = null;
		IWorkbenchPart active = page.getActivePart();
		if (active instanceof IDebugView && REGISTER_VIEW_ID.equals(active.getSite().getId())) {
			view = (IViewPart) active;
		} else {
			for (IViewReference ref : page.getViewReferences()) {
				if (REGISTER_VIEW_ID.equals(ref.getId())) {
					// getView(false) does not restore a view that has not been created yet, so
					// such a reference is skipped.
					IViewPart candidate = ref.getView(false);
					if (candidate != null) {
						view = candidate;
						break;
					}
				}
			}
		}
		if (!(view instanceof IDebugView)) return null;

		Viewer viewer = ((IDebugView) view).getViewer();
		if (viewer == null) return null;
		Control control = viewer.getControl();
		// Returns a tree only when the viewer's control is a Tree that has not been disposed; any
		// other control gives null.
		return control instanceof Tree && !control.isDisposed() ? (Tree) control : null;
	}
}
