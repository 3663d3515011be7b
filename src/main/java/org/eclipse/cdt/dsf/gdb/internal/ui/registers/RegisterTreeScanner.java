/*
 * Walks and changes an SWT register tree for the find field: it turns a typed query into a regex,
 * expands the top-level groups, and collects the matching rows within a depth limit. It also
 * converts between tree items and index paths. Matches are stored as index paths rather than
 * TreeItem references, and resolve and pathOf map them back to items against the tree as it is at
 * that moment. SWTException and IllegalArgumentException from disposed items or out-of-range
 * indices are caught throughout and turned into 0, null or an empty name.
 */
package org.eclipse.cdt.dsf.gdb.internal.ui.registers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Read-only SWT traversal helpers backing the register find field. All methods run on the UI
 * thread and guard disposed state, since tree handles may go stale between uses.
 *
 * <p>Matches are identified by index paths (first segment = index in the root items, later
 * segments = index in the parent item's children), which are re-resolved against the current
 * tree on every use.</p>
 */
public final class RegisterTreeScanner {

	/** Register-name rows live at depth 0 (groups) and 1 (registers); deeper levels are subregisters. */
	private static final int MAX_DEPTH = 3;
	/** Safety valve against runaway trees. */
	private static final int MAX_ITEMS = 20000;

	/** A matching register row: {@code path} re-resolves to it, {@code name} is its text-column value. */
	public static final class Match {
		/**
		 * One index per level from the root; the array is built fresh for each match by
		 * collectLevel.
		 */
		public final int[] path;
		public final String name;

		Match(int[] path, String name) {
			this.path = path;
			this.name = name;
		}
	}

	private RegisterTreeScanner() {}

	/**
	 * Compiles a user query into a case-insensitive {@code matches()}-full-match pattern where
	 * {@code *} matches any character sequence and {@code ?} exactly one character. A leading and a
	 * trailing {@code *} are implied, so a plain query is a substring query.
	 *
	 * @return null for blank queries (searching is disabled)
	 */
	public static Pattern compilePattern(String query) {
		// For example "r*x" becomes ".*\Qr\E.*\Qx\E.*" and "eax" becomes ".*\Qeax\E.*", which
		// matches "EAX" because of CASE_INSENSITIVE.
		if (query == null) return null;
		String q = query.trim();
		if (q.isEmpty()) return null;
		StringBuilder sb = new StringBuilder(".*"); //$NON-NLS-1$
		StringBuilder literal = new StringBuilder();
		for (int i = 0; i < q.length(); i++) {
			char c = q.charAt(i);
			if (c == '*' || c == '?') {
				if (literal.length() > 0) {
					// Quoting a run of literal characters makes regex metacharacters such as '.'
					// or '(' match themselves.
					sb.append(Pattern.quote(literal.toString()));
					literal.setLength(0);
				}
				sb.append(c == '*' ? ".*" : "."); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				literal.append(c);
			}
		}
		if (literal.length() > 0) sb.append(Pattern.quote(literal.toString()));
		sb.append(".*"); //$NON-NLS-1$
		return Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE);
	}

	/**
	 * Expands all collapsed top-level items (register groups), so {@link #collect} finds the
	 * registers beneath them: the depth-limited scan never expands anything by itself.
	 */
	public static void expandGroups(Tree tree) {
		if (tree == null || tree.isDisposed()) return;
		// Passing a null parent makes the helpers work on the tree's root items.
		int count = childCount(null, tree);
		for (int i = 0; i < count; i++) {
			TreeItem item = childAt(null, tree, i);
			if (item == null || item.isDisposed()) continue;
			if (!item.getExpanded()) {
				try {
					item.setExpanded(true);
				} catch (SWTException | IllegalArgumentException e) {
					// Transient disposed state or model mid-swap: skip.
				}
			}
		}
	}

	/** Collects matches over the currently realized (expanded) tree portion, depth first. */
	public static List<Match> collect(Tree tree, Pattern pattern) {
		List<Match> result = new ArrayList<Match>();
		if (tree == null || tree.isDisposed() || pattern == null) return result;
		// The one-element array is a visit counter shared by every level of recursion, so
		// MAX_ITEMS caps the whole walk and not each level.
		collectLevel(tree, null, new int[0], 0, pattern, result, new int[1]);
		return result;
	}

	private static void collectLevel(Tree tree, TreeItem parent, int[] parentPath, int depth,
			Pattern pattern, List<Match> out, int[] visited) {
		// Depths 0, 1 and 2 are scanned; children at depth 3 and deeper are never visited.
		if (depth >= MAX_DEPTH) return;
		int count = childCount(parent, tree);
		for (int i = 0; i < count && visited[0] < MAX_ITEMS; i++) {
			TreeItem item = childAt(parent, tree, i);
			if (item == null || item.isDisposed()) continue;
			visited[0]++;
			// Each item gets its own copy of the path, so later siblings never change a stored
			// match.
			int[] path = Arrays.copyOf(parentPath, parentPath.length + 1);
			path[parentPath.length] = i;
			String name = extractName(tree, item);
			if (!name.isEmpty() && pattern.matcher(name).matches()) {
				out.add(new Match(path, name));
			}
			// Recurses whether or not this row matched, so matching registers under a non-matching
			// group are still found.
			collectLevel(tree, item, path, depth + 1, pattern, out, visited);
		}
	}

	/**
	 * Name of a register row: text column 0 when the tree has columns, otherwise the portion before
	 * the first {@code " = "} (value) or {@code " - "} (description) separator. All separators are found
	 * first and the string is cut at the smallest index.
	 */
	private static String extractName(Tree tree, TreeItem item) {
		String text;
		try {
			// An item whose text cannot be read gives an empty name, and collectLevel never
			// matches empty names.
			text = tree.getColumnCount() > 0 ? item.getText(0) : item.getText();
		} catch (SWTException | IllegalArgumentException e) {
			return ""; //$NON-NLS-1$
		}
		if (text == null || text.isEmpty()) return ""; //$NON-NLS-1$
		if (tree.getColumnCount() == 0) {
			int cut = text.length();
			int valueSep = text.indexOf(" = "); //$NON-NLS-1$
			// The "> 0" check ignores a separator at index 0, so the name is never cut to an empty
			// string. For example "rax - acc = 5" is cut at " - " and gives "rax".
			if (valueSep > 0) cut = Math.min(cut, valueSep);
			int descriptionSep = text.indexOf(" - "); //$NON-NLS-1$
			if (descriptionSep > 0) cut = Math.min(cut, descriptionSep);
			text = text.substring(0, cut);
		}
		return text.trim();
	}

	/** Resolves an index path to the item currently at that position, expanding ancestors along the way. */
	public static TreeItem resolve(Tree tree, int[] path) {
		if (tree == null || tree.isDisposed() || path == null || path.length == 0) return null;
		TreeItem item = null;
		try {
			for (int depth = 0; depth < path.length; depth++) {
				if (depth == 0) {
					item = tree.getItem(path[0]);
				} else {
					if (item == null || item.isDisposed()) return null;
					// Expand before addressing the child.
					if (!item.getExpanded()) item.setExpanded(true);
					item = item.getItem(path[depth]);
				}
				if (item == null || item.isDisposed()) return null;
			}
		} catch (SWTException | IllegalArgumentException e) {
			// Any index that is out of range for the current tree ends up here, and the caller
			// gets null.
			return null;
		}
		return item;
	}

	/** Index path of an existing {@code item} within {@code tree}, or null when disposed/positionless. */
	public static int[] pathOf(Tree tree, TreeItem item) {
		if (tree == null || tree.isDisposed() || item == null || item.isDisposed()) return null;
		List<Integer> indices = new ArrayList<Integer>();
		TreeItem current = item;
		try {
			while (current != null && !current.isDisposed()) {
				TreeItem parent = current.getParentItem();
				// Root items have no parent item, so their position is taken from the tree itself.
				int index = parent == null ? tree.indexOf(current) : parent.indexOf(current);
				if (index < 0) return null; // Item not found under its parent or in this tree.
				indices.add(index);
				current = parent;
			}
		} catch (SWTException | IllegalArgumentException e) {
			return null;
		}
		int[] path = new int[indices.size()];
		for (int i = 0; i < path.length; i++) {
			// Indices are gathered from the leaf up to the root and reversed here; for example [1,
			// 2] becomes the path [2, 1], meaning the second child of the third root item.
			path[i] = indices.get(path.length - 1 - i);
		}
		return path;
	}

	private static int childCount(TreeItem parent, Tree tree) {
		try {
			// A failure is reported as zero children, so callers just skip that level.
			return parent == null ? tree.getItemCount() : parent.getItemCount();
		} catch (SWTException | IllegalArgumentException e) {
			return 0;
		}
	}

	private static TreeItem childAt(TreeItem parent, Tree tree, int index) {
		try {
			return parent == null ? tree.getItem(index) : parent.getItem(index);
		} catch (SWTException | IllegalArgumentException e) {
			return null;
		}
	}
}
