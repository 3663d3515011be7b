/*
 * Detects return commands in console input, writing a log line and arming the console's pending
 * memory refresh.
 */
package org.eclipse.cdt.dsf.gdb.internal.ui.console;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handler for GDB return command.
 */
public class ReturnCommandHandler implements IConsoleCommandHandler {

	/**
	 * Case-insensitive; the word boundary excludes returned and similar words.
	 */
	private static final Pattern PATTERN = Pattern.compile(
			"^\\s*return\\b.*",
			Pattern.CASE_INSENSITIVE);

	@Override
	public Pattern getPattern() {
		return PATTERN;
	}

	@Override
	public void handle(Matcher matcher, GdbBasicCliConsole console) {
		System.out.println("[GdbBasicCliConsole] RETURN DETECTED: refreshing all memory blocks");
		console.armPendingRefresh();
	}
}
