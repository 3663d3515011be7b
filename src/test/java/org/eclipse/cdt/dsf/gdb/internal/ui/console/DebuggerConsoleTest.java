/*
 * Tests the GDB console against a session whose memory is a plain byte array, with one block at
 * 0x1000. Before each test the block is read once, so the views hold 0, and then the target byte
 * is set to 5; a later read shows 5 only if the console made the views read memory again. Some
 * tests start a real gdb process. The others use a scripted Process: the console's writes collect
 * in gdbHears, and whatever the test writes to gdbSays arrives as GDB's output. The tests check
 * forwarding, when memory is refreshed, the restart dialog, which handler matches each command
 * line, restore logging and address parsing.
 */
package org.eclipse.cdt.dsf.gdb.internal.ui.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.eclipse.cdt.dsf.debug.model.DsfMemoryBlock;
import org.eclipse.cdt.dsf.gdb.TestUi;
import org.eclipse.cdt.dsf.gdb.example.GdbToolsExample;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DebuggerConsoleTest {

	/**
	 * At 0x2000 bytes, the array holds the 32-byte read at 0x1000 that shownByte makes.
	 */
	private final byte[] target = new byte[0x2000];
	private DsfSession session;
	private DsfMemoryBlock block;
	/** What GDB is sent, for the scripted GDB. */
	private final ByteArrayOutputStream gdbHears = new ByteArrayOutputStream();
	/** What GDB answers, for the scripted GDB. */
	private PipedOutputStream gdbSays;

	@BeforeEach
	void startSession() throws Exception {
		session = GdbToolsExample.startSession(target);
		block = GdbToolsExample.addMemoryBlocks(session, 0x1000)[0];
		// This first read puts 0 into the block before the target changes, so the later assertions
		// that still see 0 show that no new read was made.
		assertEquals(0, shownByte());
		target[0x1000] = 5;
	}

	@AfterEach
	void endSession() {
		DsfSession.endSession(session);
	}

	/** The first byte of the block, as the views would read it. */
	private int shownByte() throws Exception {
		// Reads 32 bytes at 0x1000 through the memory block and keeps only the first byte's value.
		return block.getBytesFromAddress(BigInteger.valueOf(0x1000), 32)[0].getValue();
	}

	/** A console over a GDB whose answers the test writes to gdbSays. */
	private GdbBasicCliConsole scriptedConsole() throws Exception {
		// A new pipe is made for each console, so gdbPrints always writes to the console of the
		// current test.
		gdbSays = new PipedOutputStream();
		InputStream output = new PipedInputStream(gdbSays);
		// gdbHears stands in for GDB's stdin and the pipe for its stdout; stderr is empty, waitFor
		// and exitValue answer 0 at once, and destroy does nothing.
		return new GdbBasicCliConsole(session, new Process() {
			@Override
			public OutputStream getOutputStream() {
				return gdbHears;
			}

			@Override
			public InputStream getInputStream() {
				return output;
			}

			@Override
			public InputStream getErrorStream() {
				return InputStream.nullInputStream();
			}

			@Override
			public int waitFor() {
				return 0;
			}

			@Override
			public int exitValue() {
				return 0;
			}

			@Override
			public void destroy() {
			}
		});
	}

	private void gdbPrints(String text) throws Exception {
		gdbSays.write(text.getBytes(StandardCharsets.UTF_8));
		gdbSays.flush();
		// The 300 ms pause gives the console's reader time to take in the text before the caller
		// asserts on the shown byte.
		Thread.sleep(300);
	}

	@Test
	void typedCallReachesGdbAndRefreshesMemoryAfterItsPrompt() throws Exception {
		// Needs gdb on the PATH; -q drops the banner and -nx skips init files, so the output is
		// predictable.
		Process gdb = new ProcessBuilder("gdb", "-q", "-nx").start();
		ByteArrayOutputStream answers = new ByteArrayOutputStream();
		try {
			GdbBasicCliConsole console = new GdbBasicCliConsole(session, GdbToolsExample.copyingOutput(gdb, answers));
			// "call 6*7" matches the call handler, so after gdb answers and prompts, the block
			// must be read again and show 5.
			console.getInputStream().appendData("call 6*7\n");
			assertTrue(TestUi.waitFor(() -> answers.toString().contains("$1 = 42")), answers.toString());
			// Reading can throw while the session is busy; that counts as "not yet", and the wait
			// goes on.
			assertTrue(TestUi.waitFor(() -> {
				try {
					return shownByte() == 5;
				} catch (Exception e) {
					return false;
				}
			}));
		} finally {
			// Done in finally so the gdb process is stopped even when an assertion fails.
			gdb.destroy();
		}
	}

	@Test
	void refreshWaitsForThePromptAndComesOnceAfterACommand() throws Exception {
		GdbBasicCliConsole console = scriptedConsole();
		// A prompt with no command before it must not cause a refresh.
		gdbPrints("(gdb) ");
		assertEquals(0, shownByte());

		// Leading spaces and a capital letter still count as the return command; the console
		// passes the text on unchanged.
		console.getInputStream().appendData("  Return\n");
		assertTrue(TestUi.waitFor(() -> gdbHears.toString().equals("  Return\n")));
		Thread.sleep(300);
		assertEquals(0, shownByte());
		// "(gd" is only part of a prompt, so no refresh yet; the refresh comes once "b) "
		// completes it.
		gdbPrints("#0  main () at a.c:3\n(gd");
		assertEquals(0, shownByte());
		gdbPrints("b) ");
		assertEquals(5, shownByte());

		// Once the target changes to 6, another prompt with no command must keep the old 5: there
		// is one refresh per command.
		target[0x1000] = 6;
		gdbPrints("(gdb) ");
		assertEquals(5, shownByte());
		// "print x" calls no function, so it matches no handler and its prompt brings no refresh.
		console.getInputStream().appendData("print x\n");
		gdbPrints("$1 = 1\n(gdb) ");
		assertEquals(5, shownByte());
	}

	@Test
	void restartShowsItsDialogWithoutHoldingTheConsole() throws Exception {
		GdbBasicCliConsole console = scriptedConsole();
		console.getInputStream().appendData("restart\ninfo frame\n");
		// The dialog is modal, so it is answered from the event loop it runs.
		List<String> heardWhileOpen = new ArrayList<>();
		// A one-element array lets the lambda schedule itself again every 20 ms until the Restart
		// dialog is open and both lines have reached GDB.
		Runnable[] poll = new Runnable[1];
		poll[0] = () -> {
			Shell dialog = TestUi.shell("Restart");
			if (dialog != null && gdbHears.toString().endsWith("info frame\n")) {
				heardWhileOpen.add(gdbHears.toString());
				dialog.close();
			} else {
				TestUi.DISPLAY.timerExec(20, poll[0]);
			}
		};
		TestUi.DISPLAY.timerExec(20, poll[0]);
		assertTrue(TestUi.waitFor(() -> !heardWhileOpen.isEmpty()));
		// Both lines were sent before the dialog closed, so the open dialog holds back neither the
		// restart line nor the line after it.
		assertEquals(List.of("restart\ninfo frame\n"), heardWhileOpen);
	}

	@Test
	void eachCommandIsDetectedByItsHandlerAlone() {
		List<IConsoleCommandHandler> handlers = List.of(new CallCommandHandler(), new JumpCommandHandler(),
				new LoadCommandHandler(), new MonitorCommandHandler(), new ReturnCommandHandler(),
				new SourceCommandHandler(), new RestoreCommandHandler(), new RestartCommandHandler());
		// Each key is a console line and its value is the handler class expected to match it; null
		// means no handler may match.
		Map<String, Class<?>> lines = new LinkedHashMap<>();
		lines.put("call f()", CallCommandHandler.class);
		lines.put("  CALL f()", CallCommandHandler.class);
		// Backquotes around an expression and a print whose expression has parentheses both count
		// as calls.
		lines.put("`f()`", CallCommandHandler.class);
		lines.put("print f(1)", CallCommandHandler.class);
		lines.put("print f()", CallCommandHandler.class);
		lines.put("jump 12", JumpCommandHandler.class);
		lines.put("load", LoadCommandHandler.class);
		lines.put("monitor reset", MonitorCommandHandler.class);
		lines.put("return", ReturnCommandHandler.class);
		lines.put("source cmds.gdb", SourceCommandHandler.class);
		lines.put("restore dump.bin binary 0x1000 0x1040", RestoreCommandHandler.class);
		lines.put("Restart", RestartCommandHandler.class);
		// Words that only begin with a command ("caller", "loader"), a restore without a format,
		// and the empty line must match nothing.
		for (String other : new String[] { "caller", "loader", "jumpy", "returned", "sources", "print x",
				"restore dump.bin", "info registers", "" }) {
			lines.put(other, null);
		}
		lines.forEach((line, expected) -> {
			List<Class<?>> matching = new ArrayList<>();
			// Uses matches(), so each pattern has to cover the whole line and not just part of it.
			handlers.stream().filter(h -> h.getPattern().matcher(line).matches()).forEach(h -> matching.add(h.getClass()));
			assertEquals(expected == null ? List.of() : List.of(expected), matching, line);
		});
	}

	@Test
	void restoreLogsItsArgumentsAndAddressesAreParsed() throws Exception {
		GdbBasicCliConsole console = scriptedConsole();
		RestoreCommandHandler restore = new RestoreCommandHandler();
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// System.out is redirected with autoflush on, so every line that handle prints lands in
		// log; the original stream comes back in finally.
		System.setOut(new PrintStream(log, true));
		try {
			// 4160 and 4096 are decimal, and the log shows them in hex as 0x1040 and 0x1000; when
			// the line has no end address, the log line has no end part.
			for (String line : new String[] { "restore dump.bin binary 0x1000 4160", "restore a.srec srec 4096" }) {
				Matcher matcher = restore.getPattern().matcher(line);
				assertTrue(matcher.matches());
				restore.handle(matcher, console);
			}
		} finally {
			System.setOut(out);
		}
		assertEquals(Arrays.asList(
				"[GdbBasicCliConsole] RESTORE DETECTED: file=dump.bin, format=binary, start=0x1000, end=0x1040",
				"[GdbBasicCliConsole] RESTORE DETECTED: file=a.srec, format=srec, start=0x1000"),
				Arrays.asList(log.toString().split("\\R")));

		// Hex needs the 0x prefix (0x1F is 31), decimal is trimmed of spaces, and a blank, null or
		// invalid hex string gives -1.
		assertEquals(31, console.parseAddress("0x1F"));
		assertEquals(42, console.parseAddress(" 42 "));
		assertEquals(-1, console.parseAddress("  "));
		assertEquals(-1, console.parseAddress(null));
		assertEquals(-1, console.parseAddress("0xZZ"));
	}
}
