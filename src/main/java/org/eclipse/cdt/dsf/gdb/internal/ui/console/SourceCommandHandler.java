/*
 * Treats a console line starting with source as a trigger, logging the match and arming the
 * console's pending refresh.
 */
package org.eclipse.cdt.dsf.gdb.internal.ui.console;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handler for GDB source command.
 */
public class SourceCommandHandler implements IConsoleCommandHandler {

	/**
	 * Leading whitespace is skipped, and \b stops sourced or sources from matching.
	 */
	private static final Pattern PATTERN = Pattern.compile(
			"^\\s*source\\b.*",
			Pattern.CASE_INSENSITIVE);

	@Override
	public Pattern getPattern() {
		return PATTERN;
	}

	@Override
	public void handle(Matcher matcher, GdbBasicCliConsole console) {
		System.out.println("[GdbBasicCliConsole] SOURCE DETECTED: refreshing all memory blocks");
		console.armPendingRefresh();
	}
}
