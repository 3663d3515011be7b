/*
 * The Debugger Console of one GDB session. Each line typed into it goes to the first command
 * handler whose pattern matches the whole line, then to GDB as it was typed. GDB's output is copied
 * into the console. A handler that arms the pending refresh makes the next prompt GDB prints
 * refresh every memory block of the session once, after GDB has run the command.
 */
package org.eclipse.cdt.dsf.gdb.internal.ui.console;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;

import org.eclipse.cdt.dsf.gdb.ui.MemoryForceRefreshAction;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.ui.console.IOConsole;
import org.eclipse.ui.console.IOConsoleOutputStream;

public class GdbBasicCliConsole extends IOConsole {

	private static final String PROMPT = "(gdb) "; //$NON-NLS-1$

	private final DsfSession fSession;
	private final Process fProcess;
	private final IConsoleCommandHandler[] fHandlers = { new CallCommandHandler(), new JumpCommandHandler(),
			new LoadCommandHandler(), new MonitorCommandHandler(), new ReturnCommandHandler(),
			new SourceCommandHandler(), new RestoreCommandHandler(), new RestartCommandHandler() };
	private final AtomicBoolean fPendingRefresh = new AtomicBoolean();

	public GdbBasicCliConsole(DsfSession session, Process gdbProcess) {
		super("Debugger Console", null); //$NON-NLS-1$
		fSession = session;
		fProcess = gdbProcess;
		start("input", this::forwardInput); //$NON-NLS-1$
		start("output", () -> copyOutput(gdbProcess.getInputStream(), true)); //$NON-NLS-1$
		start("errors", () -> copyOutput(gdbProcess.getErrorStream(), false)); //$NON-NLS-1$
	}

	private void start(String name, Runnable job) {
		Thread thread = new Thread(job, "Debugger Console " + name); //$NON-NLS-1$
		thread.setDaemon(true);
		thread.start();
	}

	/** Marks a refresh of the session's memory blocks as due when GDB's next prompt comes back. */
	public void armPendingRefresh() {
		fPendingRefresh.set(true);
	}

	/** Reads 0x hex or decimal; -1 for blank or bad text. */
	public long parseAddress(String text) {
		if (text == null || text.isBlank()) {
			return -1;
		}
		String s = text.trim();
		try {
			return s.toLowerCase().startsWith("0x") ? Long.parseLong(s.substring(2), 16) : Long.parseLong(s); //$NON-NLS-1$
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private void forwardInput() {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(getInputStream(), getCharset()));
			OutputStream gdb = fProcess.getOutputStream();
			String line;
			while ((line = reader.readLine()) != null) {
				for (IConsoleCommandHandler handler : fHandlers) {
					Matcher matcher = handler.getPattern().matcher(line);
					if (matcher.matches()) {
						handler.handle(matcher, this);
						break;
					}
				}
				gdb.write((line + "\n").getBytes(getCharset())); //$NON-NLS-1$
				gdb.flush();
			}
		} catch (IOException e) {
			// GDB has exited.
		}
	}

	private void copyOutput(InputStream in, boolean watchPrompt) {
		try (IOConsoleOutputStream out = newOutputStream()) {
			byte[] buffer = new byte[4096];
			String tail = ""; //$NON-NLS-1$
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				if (watchPrompt) {
					// The prompt may come in two reads, so the end of the last one is kept.
					String text = tail + new String(buffer, 0, n, StandardCharsets.ISO_8859_1);
					if (text.contains(PROMPT) && fPendingRefresh.getAndSet(false)) {
						MemoryForceRefreshAction.refreshAllMemoryBlocks(fSession);
					}
					tail = text.substring(Math.max(0, text.length() - PROMPT.length() + 1));
				}
			}
		} catch (IOException e) {
			// GDB has exited.
		}
	}
}
