/*
 * Wraps the stream that carries Debugger Console input to GDB, splitting the bytes into lines and
 * forwarding each one unchanged. When a line matches the restore pattern, its file, format and
 * addresses are parsed and a system Job is scheduled. The job waits 500 ms so GDB can process the
 * forwarded command, then fetches the launch through ILaunchAccessor and, for an active GdbLaunch
 * session, refreshes all memory blocks. Every write path funnels through write(int), which owns
 * fLineBuffer; flush and close push any partial line through.
 */
package org.eclipse.cdt.dsf.gdb.internal.ui.console;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IMemory.IMemoryDMContext;
import org.eclipse.cdt.dsf.debug.service.IProcesses;
import org.eclipse.cdt.dsf.gdb.internal.ui.GdbUIPlugin;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.gdb.ui.MemoryForceRefreshAction;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.ILaunch;

/**
 * OutputStream wrapper that intercepts GDB restore commands sent via Debugger Console.
 *
 * When a restore command is detected, it triggers a refresh of all memory
 * blocks after a delay.
 */
public class RestoreCommandInterceptingStream extends OutputStream {

    /**
     * Interface to access the current ILaunch.
     */
    public interface ILaunchAccessor {
        /**
         * Called on the refresh job's thread each time a refresh runs, so the launch is looked up
         * then rather than when the stream is built.
         */
        ILaunch getLaunch();
    }

	/**
	 * Same pattern as RestoreCommandHandler; restore a.bin binary 4096 0x2000 gives groups a.bin,
	 * binary, 4096 and 0x2000.
	 */
	private static final Pattern RESTORE_PATTERN = Pattern.compile(
			"^\\s*restore\\s+(\\S+)\\s+(\\w+)\\s+(0x[0-9a-fA-F]+|\\d+)(?:\\s+(0x[0-9a-fA-F]+|\\d+))?.*",
			Pattern.CASE_INSENSITIVE
		);

    private final OutputStream fDelegate;
    private final ILaunchAccessor fLaunchAccessor;

	/**
	 * Holds the bytes of the current line since the last \n or \r, never a terminator itself.
	 */
	private final ByteArrayOutputStream fLineBuffer = new ByteArrayOutputStream();

	// Enable debug logging
	private volatile boolean fDebugEnabled = true;

	/**
     * Create a new interceptor.
     *
     * @param delegate The underlying output stream for GDB
     * @param launchAccessor Accessor to get the current launch
     */
    public RestoreCommandInterceptingStream(OutputStream delegate, ILaunchAccessor launchAccessor) {
        fDelegate = delegate;
        fLaunchAccessor = launchAccessor;
        logInfo("=== RestoreCommandInterceptingStream CREATED ===");
    }

	@Override
	public void write(int b) throws IOException {
		if (fDebugEnabled && (b == '\n' || b == '\r')) {
			logInfo("write(): received line ending, buffer size=" + fLineBuffer.size());
		}
		// Either terminator ends a line, so \r\n yields the line and then an empty line; since
		// each terminator is forwarded after its line, the bytes reach fDelegate exactly as
		// written.
		if (b == '\n' || b == '\r') {
			// Decoding the whole buffered line rather than single bytes keeps multi-byte UTF-8
			// characters intact even when they arrive in separate writes.
			String line = fLineBuffer.toString(StandardCharsets.UTF_8);
			fLineBuffer.reset();

            logInfo("write(): checking line: [" + line + "]");

			Matcher matcher = RESTORE_PATTERN.matcher(line);
			// matches() must cover the whole line; the trailing .* absorbs anything after the
			// addresses, but a non-numeric start such as restore f binary foo falls through.
			if (matcher.matches()) {
				// The command is forwarded before the refresh is scheduled, so GDB has it before
				// the job's 500 ms wait begins.
				logInfo("write(): RESTORE COMMAND MATCHED!");
				// Write the line to GDB first
				fDelegate.write(line.getBytes(StandardCharsets.UTF_8));
				// Write the newline
				fDelegate.write(b);

				// Extract restore parameters
				String filename = matcher.group(1);
				String format = matcher.group(2);
				String startAddrStr = matcher.group(3);
				String endAddrStr = matcher.group(4);

				// Example: 0x1000 parses to 4096, and an absent end becomes -1, which the log and
				// the size calculation treat as no end.
				long startAddr = parseAddress(startAddrStr);
				long endAddr = endAddrStr != null ? parseAddress(endAddrStr) : -1;

				logInfo("RESTORE DETECTED: file=" + filename + ", format=" + format +
						", start=0x" + Long.toHexString(startAddr) +
						(endAddr >= 0 ? ", end=0x" + Long.toHexString(endAddr) : ""));

				// Schedule memory refresh after a delay
				triggerMemoryRefresh(startAddr, endAddr, filename, format);
			} else {
                logInfo("write(): not a restore command, passing through");
				// Not a restore command, pass through
				fDelegate.write(line.getBytes(StandardCharsets.UTF_8));
				fDelegate.write(b);
			}
		} else {
			// Nothing reaches fDelegate until a terminator or flush arrives, so a partial line
			// stays buffered.
			fLineBuffer.write(b);
		}
	}

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        logInfo("write(byte[], off=" + off + ", len=" + len + ") called");
        // Every byte goes through write(int), so line detection is the same however the caller
        // chunks its data; a byte above 0x7F becomes a negative int, which never equals \n or \r,
        // and ByteArrayOutputStream keeps only its low eight bits.
        for (int i = 0; i < len; i++) {
            write(b[off + i]);
        }
    }

	@Override
	public void flush() throws IOException {
        logInfo("flush() called, buffer size=" + fLineBuffer.size());
		// A partial line is forwarded without pattern matching, so a restore command triggers a
		// refresh only when it ends with \n or \r.
		if (fLineBuffer.size() > 0) {
			String line = fLineBuffer.toString(StandardCharsets.UTF_8);
			fLineBuffer.reset();
			fDelegate.write(line.getBytes(StandardCharsets.UTF_8));
		}
		fDelegate.flush();
	}

	@Override
	public void close() throws IOException {
        logInfo("close() called");
		// Flushing first pushes any buffered partial line into fDelegate before it is closed.
		flush();
		fDelegate.close();
	}

	/**
	 * Parse an address string (supports 0x hex and decimal).
	 */
	private long parseAddress(String addrStr) {
		// Returns -1 for null, empty or unparseable text; 0x1F gives 31, 42 gives 42, and a value
		// beyond the long range throws NumberFormatException and also yields -1.
		if (addrStr == null || addrStr.isEmpty()) {
			return -1;
		}
		try {
			if (addrStr.startsWith("0x") || addrStr.startsWith("0X")) {
				return Long.parseLong(addrStr.substring(2), 16);
			} else {
				return Long.parseLong(addrStr);
			}
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Schedule a memory refresh job after the restore command completes.
	 */
	private void triggerMemoryRefresh(final long startAddr, final long endAddr,
										String filename, String format) {
        logInfo("Scheduling memory refresh job...");

		// Use a Job to refresh after a small delay
		Job job = new Job("Memory Refresh After Restore") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
                    // Wait for GDB to complete the restore operation
					Thread.sleep(500);
					performMemoryRefresh(startAddr, endAddr);
					return Status.OK_STATUS;
				} catch (InterruptedException e) {
					// Restores the interrupt flag cleared by the InterruptedException; the refresh
					// is skipped and an ERROR status returned.
					Thread.currentThread().interrupt();
					return new Status(IStatus.ERROR, GdbUIPlugin.PLUGIN_ID,
						"Memory refresh interrupted", e);
				}
			}
		};
		job.setSystem(true);
		job.schedule();
        logInfo("Memory refresh job scheduled");
	}

	/**
	 * Perform the actual memory refresh for the session of the current launch.
	 *
	 * This calls MemoryForceRefreshAction.refreshAllMemoryBlocks() on the Job thread.
	 */
	private void performMemoryRefresh(long startAddr, long endAddr) {
        logInfo("performMemoryRefresh: startAddr=0x" + Long.toHexString(startAddr) + ", endAddr=0x" + Long.toHexString(endAddr));

		try {
			ILaunch launch = fLaunchAccessor.getLaunch();
			// Each check below logs and returns early, so a missing launch, a non-GdbLaunch or an
			// inactive session ends the job with OK status.
			if (launch == null) {
                logError("Cannot refresh memory: no launch available", null);
				return;
			}
            logInfo("Launch obtained: " + launch.getClass().getName());

			if (!(launch instanceof GdbLaunch)) {
                logError("Cannot refresh memory: launch is not a GdbLaunch: " + launch.getClass().getName(), null);
				return;
			}

            GdbLaunch gdbLaunch = (GdbLaunch) launch;
			DsfSession session = gdbLaunch.getSession();
			if (session == null) {
                logError("Cannot refresh memory: session is null", null);
				return;
			}
			if (!session.isActive()) {
                logError("Cannot refresh memory: session not active", null);
				return;
			}
            logInfo("Session obtained and active, sessionId=" + session.getId());

            // Calculate size
			long size = endAddr >= startAddr ? endAddr - startAddr : 1024;
			logInfo("Calculated refresh size: " + size + " bytes");

			// Call the static method from MemoryForceRefreshAction on the current thread
			logInfo("Executing refresh on Job thread");
			// startAddr and size only go into the log there; the refresh itself covers every
			// memory block of the session.
			refreshMemoryThroughMIMemory(session, startAddr, size);

		} catch (Exception e) {
            // Because every Exception is caught here, the job still reports OK_STATUS after a
            // failed refresh.
            logError("Failed to perform memory refresh", e);
		}
	}

	/**
	 * Refresh all memory blocks through MemoryForceRefreshAction.refreshAllMemoryBlocks(session).
	 */
	private void refreshMemoryThroughMIMemory(DsfSession session,
			long startAddr, long size) {
        logInfo("refreshMemoryThroughMIMemory: startAddr=0x" + Long.toHexString(startAddr) + ", size=" + size);

		MemoryForceRefreshAction.refreshAllMemoryBlocks(session);
        logInfo("refreshMemoryThroughMIMemory: done");
	}

	/**
	 * Find the IMemoryDMContext for the current session.
	 */
	private IMemoryDMContext findMemoryDMContext(DsfSession session,
			DsfServicesTracker tracker) {
        logInfo("Finding memory DMContext...");

        // Try to get a commandControl context that is also a memory context
		IGDBControl gdbControl = tracker.getService(IGDBControl.class);
		if (gdbControl != null) {
            logInfo("IGDBControl obtained");
			IDMContext controlDmc = gdbControl.getContext();
			if (controlDmc != null) {
                logInfo("IGDBControl context: " + controlDmc.getClass().getName());
				if (controlDmc instanceof IMemoryDMContext) {
                    logInfo("IGDBControl context IS an IMemoryDMContext");
					return (IMemoryDMContext) controlDmc;
				}
				// Try to find memory context ancestor
				IMemoryDMContext memCtx = DMContexts.getAncestorOfType(controlDmc, IMemoryDMContext.class);
				if (memCtx != null) {
                    logInfo("Found IMemoryDMContext ancestor: " + memCtx.getClass().getName());
					return memCtx;
				}
                logInfo("No IMemoryDMContext ancestor found in context hierarchy");
			} else {
                logInfo("IGDBControl context is null");
            }
		} else {
            logInfo("IGDBControl not found");
        }

        // Try IProcesses service
		IProcesses processService = tracker.getService(IProcesses.class);
		if (processService != null) {
            logInfo("IProcesses service found, but cannot easily get container context");
			// Container context lookup is not implemented
		}

        logInfo("Could not find memory DMContext");
		return null;
	}

    /**
     * Writes to standard output and, while the plugin instance exists, to the Eclipse log at INFO
     * level without the prefix.
     */
    private void logInfo(String message) {
		System.out.println("[RestoreCommandInterceptor] " + message);
		// Also log to the Eclipse log for visibility
		if (GdbUIPlugin.getDefault() != null) {
			GdbUIPlugin.getDefault().getLog().log(
				new Status(IStatus.INFO, GdbUIPlugin.PLUGIN_ID, message));
		}
    }

    /**
     * Like logInfo but to standard error at ERROR level; a null t means no stack trace is printed.
     */
    private void logError(String message, Throwable t) {
		System.err.println("[RestoreCommandInterceptor] ERROR: " + message);
        if (t != null) {
            t.printStackTrace();
        }
		// Also log to the Eclipse log for visibility
		if (GdbUIPlugin.getDefault() != null) {
			GdbUIPlugin.getDefault().getLog().log(
				new Status(IStatus.ERROR, GdbUIPlugin.PLUGIN_ID, message, t));
		}
    }
}
