/*
 * Matches console lines that begin with load, and responds by logging and calling
 * armPendingRefresh on the console.
 */
package org.eclipse.cdt.dsf.gdb.internal.ui.console;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handler for GDB load command.
 */
public class LoadCommandHandler implements IConsoleCommandHandler {

	/**
	 * \b requires load to end the word, so loader does not match while LOAD and "  load" both do.
	 */
	private static final Pattern PATTERN = Pattern.compile(
			"^\\s*load\\b.*",
			Pattern.CASE_INSENSITIVE);

	@Override
	public Pattern getPattern() {
		return PATTERN;
	}

	@Override
	public void handle(Matcher matcher, GdbBasicCliConsole console) {
		System.out.println("[GdbBasicCliConsole] LOAD DETECTED: refreshing all memory blocks");
		console.armPendingRefresh();
	}
}
