/*
 * Recognises restart commands and, unlike the refresh-arming handlers, posts an information dialog
 * to the UI thread.
 */
package org.eclipse.cdt.dsf.gdb.internal.ui.console;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Handler for GDB restart command.
 */
public class RestartCommandHandler implements IConsoleCommandHandler {

	private static final Pattern PATTERN = Pattern.compile(
			"^\\s*restart\\b.*",
			Pattern.CASE_INSENSITIVE);

	@Override
	public Pattern getPattern() {
		return PATTERN;
	}

	@Override
	public void handle(Matcher matcher, GdbBasicCliConsole console) {
		System.out.println("[GdbBasicCliConsole] RESTART DETECTED: showing dialog");
		Display display = Display.getDefault();
		// asyncExec queues the lambda on the display's UI thread and returns at once, so handle
		// does not wait for the modal dialog to close.
		display.asyncExec(() -> {
			Shell shell = display.getActiveShell();
			MessageDialog.openInformation(shell, "Restart", "hello world");
		});
	}
}
