/*
 * Detects console lines that run a function, via call, a backtick or print name(, then logs the
 * match and arms the console's pending refresh.
 */
package org.eclipse.cdt.dsf.gdb.internal.ui.console;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handler for GDB call commands (call, `, print with function call).
 */
public class CallCommandHandler implements IConsoleCommandHandler {

	/**
	 * Leading blanks and case are ignored; the \b after call keeps words such as caller from
	 * matching.
	 */
	private static final Pattern PATTERN = Pattern.compile(
			"^\\s*(?:call\\b|`|print\\s+\\w[\\w\\s]*\\().*",
			Pattern.CASE_INSENSITIVE);

	@Override
	public Pattern getPattern() {
		return PATTERN;
	}

	@Override
	public void handle(Matcher matcher, GdbBasicCliConsole console) {
		System.out.println("[GdbBasicCliConsole] CALL DETECTED: refreshing all memory blocks");
		console.armPendingRefresh();
	}
}
