package org.eclipse.cdt.dsf.gdb;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.cdt.dsf.gdb.example.GdbToolsExample;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/** The display the tests share, with the host plug-ins started, and ways to wait on it. */
public final class TestUi {

	public static final Display DISPLAY = Display.getDefault();

	static {
		GdbToolsExample.startHostPlugins();
	}

	private TestUi() {
	}

	/** Runs the event loop until the condition holds, for 5 seconds at most. */
	public static boolean waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			pump(10);
		}
		return true;
	}

	/** Runs the event loop for that long. */
	public static void pump(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (!DISPLAY.readAndDispatch()) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	/** The controls of that type under the root, in tree order. */
	public static <T extends Control> List<T> find(Composite root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control child : root.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite) {
				found.addAll(find((Composite) child, type));
			}
		}
		return found;
	}

	/** The open shell with that title, or null. */
	public static Shell shell(String title) {
		for (Shell shell : DISPLAY.getShells()) {
			if (!shell.isDisposed() && shell.isVisible() && title.equals(shell.getText())) {
				return shell;
			}
		}
		return null;
	}
}
