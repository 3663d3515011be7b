/*
 * Recognises monitor commands typed in the console; each match is logged and the console's pending
 * refresh is armed.
 */
package org.eclipse.cdt.dsf.gdb.internal.ui.console;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handler for GDB monitor command.
 */
public class MonitorCommandHandler implements IConsoleCommandHandler {

	/**
	 * Any text after the word is accepted by .*, so arguments never affect matching.
	 */
	private static final Pattern PATTERN = Pattern.compile(
			"^\\s*monitor\\b.*",
			Pattern.CASE_INSENSITIVE);

	@Override
	public Pattern getPattern() {
		return PATTERN;
	}

	@Override
	public void handle(Matcher matcher, GdbBasicCliConsole console) {
		System.out.println("[GdbBasicCliConsole] MONITOR DETECTED: refreshing all memory blocks");
		console.armPendingRefresh();
	}
}
