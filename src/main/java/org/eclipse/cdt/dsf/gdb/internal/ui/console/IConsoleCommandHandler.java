package org.eclipse.cdt.dsf.gdb.internal.ui.console;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Interface for handling GDB CLI commands from the console.
 * Implementations detect specific commands and perform actions like
 * refreshing memory views.
 */
public interface IConsoleCommandHandler {

	/**
	 * Returns the compiled regex pattern to match commands.
	 *
	 * @return the pattern to use for matching commands
	 */
	Pattern getPattern();

	/**
	 * Handle the matched command.
	 *
	 * @param matcher the regex matcher with matched groups
	 * @param console the console instance for callbacks
	 */
	void handle(Matcher matcher, GdbBasicCliConsole console);
}
