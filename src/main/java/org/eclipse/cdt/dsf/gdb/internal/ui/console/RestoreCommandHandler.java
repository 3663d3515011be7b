/*
 * Matches a restore command with file, format, start and optional end address, parses the
 * addresses through the console, logs them and arms the pending refresh.
 */
package org.eclipse.cdt.dsf.gdb.internal.ui.console;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handler for GDB restore command.
 * Pattern: restore file format start [end]
 */
public class RestoreCommandHandler implements IConsoleCommandHandler {

	/**
	 * Groups are 1 file, 2 format, 3 start and 4 optional end, each address 0x-hex or decimal;
	 * restore dump.bin binary 0x1000 gives dump.bin, binary, 0x1000 and null.
	 */
	private static final Pattern PATTERN = Pattern.compile(
			"^\\s*restore\\s+(\\S+)\\s+(\\w+)\\s+(0x[0-9a-fA-F]+|\\d+)(?:\\s+(0x[0-9a-fA-F]+|\\d+))?.*",
			Pattern.CASE_INSENSITIVE);

	@Override
	public Pattern getPattern() {
		return PATTERN;
	}

	@Override
	public void handle(Matcher matcher, GdbBasicCliConsole console) {
		String filename = matcher.group(1);
		String format = matcher.group(2);
		long startAddr = console.parseAddress(matcher.group(3));
		// -1 marks an absent end, and the log below prints the end only when it is non-negative.
		long endAddr = matcher.group(4) != null ? console.parseAddress(matcher.group(4)) : -1;

		System.out.println("[GdbBasicCliConsole] RESTORE DETECTED: file=" + filename +
				", format=" + format + ", start=0x" + Long.toHexString(startAddr) +
				(endAddr >= 0 ? ", end=0x" + Long.toHexString(endAddr) : ""));
		console.armPendingRefresh();
	}
}
