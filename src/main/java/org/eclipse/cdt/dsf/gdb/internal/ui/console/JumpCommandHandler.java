/*
 * Detects a jump command line, logs it to standard output and arms the console's pending refresh.
 */
package org.eclipse.cdt.dsf.gdb.internal.ui.console;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handler for GDB jump command.
 */
public class JumpCommandHandler implements IConsoleCommandHandler {

	/**
	 * Leading blanks and case are ignored; \b keeps words such as jumpy from matching.
	 */
	private static final Pattern PATTERN = Pattern.compile(
			"^\\s*jump\\b.*",
			Pattern.CASE_INSENSITIVE);

	@Override
	public Pattern getPattern() {
		return PATTERN;
	}

	@Override
	public void handle(Matcher matcher, GdbBasicCliConsole console) {
		System.out.println("[GdbBasicCliConsole] JUMP DETECTED: refreshing all memory blocks");
		console.armPendingRefresh();
	}
}
