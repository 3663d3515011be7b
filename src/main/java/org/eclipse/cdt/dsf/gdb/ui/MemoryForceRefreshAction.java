/*
 * Forces the memory view to drop every cached copy of target memory and read it again. It does
 * this either for the rendering the view synchronizes on, or, through the static entry point, for
 * every DSF memory block of one session. Each refresh follows the same order: clear the block's
 * own cache, null the block's private fields by reflection, reset the MIMemory command cache and
 * remove its per-context memory cache, read memory again, then ask the rendering or block to
 * repaint. Private fields and optional methods of other classes are reached only through
 * reflection, and each such step catches its own exceptions, so a missing field or method is
 * logged and the next step still runs. All progress is written both to a console stream and to the
 * plugin log.
 */
package org.eclipse.cdt.dsf.gdb.ui;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.cdt.core.IAddress;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.internal.provisional.model.IMemoryBlockUpdatePolicyProvider;
import org.eclipse.cdt.dsf.debug.model.DsfMemoryBlock;
import org.eclipse.cdt.dsf.debug.model.DsfMemoryBlockRetrieval;
import org.eclipse.cdt.dsf.debug.service.IMemory;
import org.eclipse.cdt.dsf.gdb.internal.AddressExclusionManager;
import org.eclipse.cdt.dsf.gdb.internal.ui.GdbUIPlugin;
import org.eclipse.cdt.dsf.mi.service.MIMemory;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.utils.Addr64;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IMemoryBlockExtension;
import org.eclipse.debug.core.model.MemoryByte;
import org.eclipse.debug.ui.memory.IMemoryRendering;
import org.eclipse.debug.ui.memory.IMemoryRenderingContainer;
import org.eclipse.debug.ui.memory.IMemoryRenderingSite;
import org.eclipse.debug.ui.memory.IMemoryRenderingSynchronizationService;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

/**
 * Force refresh memory action.
 *
 * This action forces a refresh of the current memory page in the
 * memory rendering by clearing all caches and re-reading
 * from GDB.
 *
 * Usage:
 * - Click "Refresh Current Page" in the view toolbar
 * - Clears internal cache and MIMemoryCache
 * - Re-reads data from target
 */
public class MemoryForceRefreshAction extends Action implements IViewActionDelegate {

    private IViewPart fViewPart;
    /**
     * Set only when the view passed to init is an IMemoryRenderingSite; while it is null, run does
     * nothing.
     */
    private IMemoryRenderingSite fSite;

    /**
     * Sets the id, label and tooltip used when this object is shown as a plain JFace Action.
     */
    public MemoryForceRefreshAction() {
        super();
        setId("org.eclipse.cdt.dsf.gdb.ui.memoryForceRefreshAction");
        setText("Refresh Current Page");
        setToolTipText("Refresh current page from GDB (clears cache)");
    }

    /**
     * Called with the hosting view. A view that is not an IMemoryRenderingSite leaves fSite null,
     * which turns every later run into a no-op.
     */
    @Override
    public void init(IViewPart view) {
        fViewPart = view;
        if (view instanceof IMemoryRenderingSite) {
            fSite = (IMemoryRenderingSite) view;
        }
    }

    /**
     * Delegate entry point: the IAction argument is ignored and the work is shared with the plain
     * Action run.
     */
    @Override
    public void run(IAction action) {
        run();
    }

    /**
     * Refreshes the rendering that the site's synchronization service reports as provider. Only
     * when there is none, or no service at all, does it walk every rendering in every container.
     * Any exception is logged and swallowed, so nothing propagates out of the click.
     */
    @Override
    public void run() {
        if (fSite == null) {
            return;
        }

        try {
            logInfo("=== Memory Force Refresh Started ===");

            IMemoryRenderingSynchronizationService syncService = fSite.getSynchronizationService();
            IMemoryRendering activeRendering = null;
            // A site without a synchronization service is treated the same as one with no active
            // rendering.
            if (syncService != null) {
                activeRendering = syncService.getSynchronizationProvider();
            }

            if (activeRendering != null) {
                logInfo("Refreshing active rendering: " + activeRendering.getClass().getSimpleName());
                refreshSingleRendering(activeRendering);
            } else {
                logInfo("No active rendering found, refreshing all renderings");
                refreshAllRenderings();
            }

            logInfo("=== Memory Force Refresh Completed ===");

        } catch (Exception e) {
            logError("Memory force refresh failed", e);
        }
    }

    /**
     * Static entry point that refreshes, without any view, every DSF memory block in the platform
     * memory block manager that belongs to the given session. A null or inactive session is
     * skipped. The services tracker is created per call and released in the finally block whether
     * or not the loop fails.
     */
    public static void refreshAllMemoryBlocks(DsfSession session) {
        if (session == null || !session.isActive()) {
            logInfo("refreshAllMemoryBlocks: session not active, skipping");
            return;
        }

        // The tracker is bound to this session's id, so getService finds this session's MIMemory.
        DsfServicesTracker tracker = new DsfServicesTracker(GdbUIPlugin.getBundleContext(), session.getId());
        int refreshed = 0;
        int skippedForeign = 0;
        try {
            // May be null when the session has no MIMemory service; then only the generic event of
            // step 6 is left out.
            MIMemory miMemory = tracker.getService(MIMemory.class);

            // Blocks from all debug sessions come back here. Non-DSF blocks are passed over
            // without being counted, and blocks of another DSF session are counted as skipped.
            // With 5 blocks, of which 1 is not DSF and 1 is foreign, the summary reports 3
            // refreshed, 1 skipped, out of 5, if all three succeed.
            IMemoryBlock[] blocks = DebugPlugin.getDefault().getMemoryBlockManager().getMemoryBlocks();
            for (IMemoryBlock mb : blocks) {
                if (!(mb instanceof DsfMemoryBlock)) {
                    continue;
                }
                DsfMemoryBlock dsf = (DsfMemoryBlock) mb;
                if (isForeignSession(dsf, session)) {
                    skippedForeign++;
                    continue;
                }
                // Each block has its own try, so a failing block is logged and the loop moves on.
                // The count grows only when no exception reaches this level. The rendering passed
                // to forceMemoryRead is null because no view is involved here.
                try {
                    // 1. Clear DsfMemoryBlock cache
                    dsf.clearCache();

                    // 2. Clear DsfMemoryBlock internal cache (fBlock, fBlockAddress)
                    clearDsfMemoryBlockInternalCache(dsf);

                    // 3. Clear MIMemoryCache
                    clearMIMemoryCache(dsf);

                    // 4. Force memory read
                    forceMemoryRead(null, dsf);

                    // 5. Force repaint immediately
                    fireContentChange(dsf);

                    // 6. Best effort generic memory change event
                    if (miMemory != null) {
                        try {
                            // The event carries a single address, Addr64(0), together with the
                            // block's context. A failure here is only logged and does not stop the
                            // block from counting as refreshed.
                            IAddress[] changes = new IAddress[] { new Addr64(0) };
                            session.dispatchEvent(miMemory.new MemoryChangedEvent(dsf.getContext(), changes), null);
                        } catch (Exception e) {
                            logInfo("refreshAllMemoryBlocks: failed to dispatch MemoryChangedEvent: " + e.getMessage());
                        }
                    }

                    refreshed++;
                } catch (Exception e) {
                    logError("refreshAllMemoryBlocks: failed to refresh memory block", e);
                }
            }
            logInfo("refreshAllMemoryBlocks: refreshed " + refreshed + " block(s), skipped " + skippedForeign
                    + " foreign block(s), out of " + blocks.length);
        } catch (Exception e) {
            logError("refreshAllMemoryBlocks failed", e);
        } finally {
            tracker.dispose();
        }
    }

    /**
     * Whether the given memory block belongs to a GDB session other than {@code activeSession}.
     * Only when true is the block skipped.
     */
    private static boolean isForeignSession(DsfMemoryBlock block, DsfSession activeSession) {
        // Two fallbacks return false, so a block whose session is unknown is refreshed rather than
        // skipped. The final test compares object identity, not equals.
        Object adapter = block.getAdapter(DsfMemoryBlockRetrieval.class);
        if (!(adapter instanceof DsfMemoryBlockRetrieval)) {
            // Cannot tell which session the block belongs to; refresh it.
            return false;
        }
        DsfSession blockSession = ((DsfMemoryBlockRetrieval) adapter).getSession();
        if (blockSession == null) {
            return false;
        }
        return blockSession != activeSession;
    }

    /**
     * Returns the block's base address, or null when reading it throws DebugException;
     * fireContentChange treats null as "cannot repair".
     */
    private static BigInteger getBaseAddressSafely(DsfMemoryBlock block) {
        try {
            return block.getBigBaseAddress();
        } catch (DebugException e) {
            return null;
        }
    }

    /**
     * Asks the block to notify its listeners that its content changed, and recovers from a
     * NullPointerException thrown when the block has no current address. Recovery order: reset the
     * current address from the base address and retry once; only if that is impossible or throws,
     * fire a plain CHANGE/CONTENT debug event for the block. Exceptions other than
     * NullPointerException from the first call propagate to the caller.
     */
    private static void fireContentChange(DsfMemoryBlock block) {
        try {
            block.handleMemoryChange(BigInteger.ZERO);
        } catch (NullPointerException e) {
            // Example: a base address of 4096 is logged as 0x1000 before the repair is tried. A
            // null base address skips the repair and goes straight to the debug event.
            BigInteger baseAddress = getBaseAddressSafely(block);
            logInfo("fireContentChange: block current address is null (base address "
                    + (baseAddress == null ? "also null" : "0x" + baseAddress.toString(16)) + ")");
            // Try repair once, then retry handleMemoryChange before fireDebugEventSet fallback.
            if (baseAddress != null) {
                try {
                    block.setBaseAddress(baseAddress);
                    block.handleMemoryChange(BigInteger.ZERO);
                    logInfo("fireContentChange: current address repaired, repaint event fired");
                    return;
                } catch (Exception repairErr) {
                    logError("fireContentChange: failed to repair block current address", repairErr);
                }
            }
            // Fall back to a generic CHANGE/CONTENT debug event on the block.
            DebugEvent debugEvent = new DebugEvent(block, DebugEvent.CHANGE, DebugEvent.CONTENT);
            // Reached whenever the repair was skipped or threw.
            DebugPlugin.getDefault().fireDebugEventSet(new DebugEvent[]{debugEvent});
        }
    }

    /**
     * Refreshes one rendering in up to two passes: one when its block is a DsfMemoryBlock and one
     * when it implements IMemoryBlockUpdatePolicyProvider. A block that is both goes through both
     * passes in turn, and a block that is neither is left untouched. Unlike
     * refreshAllMemoryBlocks, no content-change event is fired; the repaint comes from the
     * rendering's own refresh().
     */
    private void refreshSingleRendering(IMemoryRendering rendering) {
        try {
            IMemoryBlock memoryBlock = rendering.getMemoryBlock();

            if (memoryBlock instanceof DsfMemoryBlock) {
                DsfMemoryBlock dsfBlock = (DsfMemoryBlock) memoryBlock;
                logInfo("Refreshing rendering for memory block at: " + dsfBlock.getExpression());

                // Disable AddressExclusionManager during force refresh
                AddressExclusionManager exclusionManager = AddressExclusionManager.getInstance();
                // The previous state is saved so the finally block turns the manager back on only
                // if it was on before; a manager already disabled stays disabled. The manager is
                // the shared instance from getInstance, so it stays off for every user until the
                // finally block runs.
                boolean wasEnabled = exclusionManager.isEnabled();
                if (wasEnabled) {
                    exclusionManager.setEnabled(false);
                    logInfo("Temporarily disabled AddressExclusionManager for forced refresh");
                }

                // Every cache is cleared before forceMemoryRead, and refresh() is called only
                // after the read.
                try {
                    // Step 1: Clear DsfMemoryBlock cache
                    dsfBlock.clearCache();

                    // Clear DsfMemoryBlock internal cache (fBlock)
                    clearDsfMemoryBlockInternalCache(dsfBlock);

                    // Step 2: Clear MIMemoryCache
                    logInfo("Step 2: Clearing MIMemoryCache...");
                    clearMIMemoryCache(dsfBlock);

                    // Step 3: Force immediate memory read
                    forceMemoryRead(rendering, dsfBlock);

                    // Step 4: Call rendering's refresh() method
                    logInfo("Step 4: Calling refresh() method...");
                    callRefreshMethod(rendering);

                    logInfo("Rendering refresh triggered successfully");
                } finally {
                    // Re-enable AddressExclusionManager
                    if (wasEnabled) {
                        // Runs in finally, so an exception in any step still restores the manager
                        // before the outer catch logs it.
                        exclusionManager.setEnabled(true);
                        logInfo("Restored AddressExclusionManager to enabled state");
                    }
                }
            }
            // Also handle IMemoryBlockUpdatePolicyProvider
            if (memoryBlock instanceof IMemoryBlockUpdatePolicyProvider) {
                // Disable AddressExclusionManager during force refresh
                AddressExclusionManager exclusionManager = AddressExclusionManager.getInstance();
                // Same save-and-restore as the first pass. For providers that are not
                // DsfMemoryBlocks, the reflective and MIMemory cache clears below do nothing,
                // because they act only on DsfMemoryBlock.
                boolean wasEnabled = exclusionManager.isEnabled();
                if (wasEnabled) {
                    exclusionManager.setEnabled(false);
                    logInfo("Temporarily disabled AddressExclusionManager for forced refresh");
                }

                try {
                    // Step 1: Clear DsfMemoryBlock cache
                    logInfo("Step 1: Clearing DsfMemoryBlock cache...");
                    ((IMemoryBlockUpdatePolicyProvider) memoryBlock).clearCache();

                    // Clear DsfMemoryBlock internal cache (fBlock)
                    clearDsfMemoryBlockInternalCache(memoryBlock);

                    // Step 2: Clear MIMemoryCache
                    logInfo("Step 2: Clearing MIMemoryCache...");
                    clearMIMemoryCache(memoryBlock);

                    // Step 3: Force immediate memory read
                    forceMemoryRead(rendering, memoryBlock);

                    // Step 4: Call refresh() method
                    logInfo("Step 4: Calling refresh() method...");
                    callRefreshMethod(rendering);

                    logInfo("Rendering refresh triggered successfully");
                } finally {
                    // Re-enable AddressExclusionManager
                    if (wasEnabled) {
                        exclusionManager.setEnabled(true);
                        logInfo("Restored AddressExclusionManager to enabled state");
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including one from getMemoryBlock, is logged here; nothing is rethrown
            // to run().
            logError("Failed to refresh single rendering", e);
        }
    }

    /**
     * Force an immediate memory read before refresh().
     *
     * @param rendering The rendering (can be null)
     * @param memoryBlock The memory block (DsfMemoryBlock or other)
     */
    private static void forceMemoryRead(IMemoryRendering rendering, IMemoryBlock memoryBlock) {
        // Everything here is best-effort. Any exception, including a DebugException from
        // getBigBaseAddress, is caught below and logged as non-critical, and it also skips the
        // reflective hook that follows.
        try {
            if (memoryBlock instanceof IMemoryBlockExtension) {
                IMemoryBlockExtension ext = (IMemoryBlockExtension) memoryBlock;
                BigInteger base = ext.getBigBaseAddress();
                long length = ext.getLength();
                // A null base address or a zero length skips the read but not the hook. Because
                // length is positive here, Math.min always yields 1: for a 256-byte block, one
                // byte at the base is read.
                if (base != null && length > 0) {
                    // Read a single byte from the base address
                    ext.getBytesFromAddress(base, Math.min(length, 1));
                }
            }

            // Invoke the optional updatePeripheralRenderingValues() hook if the block provides it.
            try {
                // getMethod finds only a public, no-argument method, declared or inherited. An
                // exception thrown inside the hook arrives wrapped in InvocationTargetException
                // and is handled by the outer catch.
                Method m = memoryBlock.getClass().getMethod("updatePeripheralRenderingValues");
                m.invoke(memoryBlock);
                logInfo("forceMemoryRead: updatePeripheralRenderingValues() invoked");
            } catch (NoSuchMethodException ignored) {
                // Block has no such hook.
            }
        } catch (Exception e) {
            logInfo("Force memory read failed (non-critical): " + e.getMessage());
        }
    }

    /**
     * Clear DsfMemoryBlock internal cache (fBlock, fBlockAddress)
     *
     * @param memoryBlock The memory block
     */
    private static void clearDsfMemoryBlockInternalCache(IMemoryBlock memoryBlock) {
        // The fields are looked up on DsfMemoryBlock itself, so this also works for subclass
        // instances. If fBlock is absent, the exception skips clearing fBlockAddress as well.
        // Failures go to standard output only, not to the plugin log.
        try {
            if (memoryBlock instanceof DsfMemoryBlock) {
                DsfMemoryBlock dsfBlock = (DsfMemoryBlock) memoryBlock;

                // Use reflection to clear fBlock field
                Field fBlockField = DsfMemoryBlock.class.getDeclaredField("fBlock");
                fBlockField.setAccessible(true);
                fBlockField.set(dsfBlock, null);

                // Also clear fBlockAddress
                Field fBlockAddressField = DsfMemoryBlock.class.getDeclaredField("fBlockAddress");
                fBlockAddressField.setAccessible(true);
                fBlockAddressField.set(dsfBlock, null);
            }
        } catch (Exception e) {
            System.out.println("[MemoryForceRefresh] Warning: Failed to clear DsfMemoryBlock internal cache: " + e.getMessage());
        }
    }

    /**
     * Get length from rendering (in bytes)
     */
    private long getRenderingLength(IMemoryRendering rendering, IMemoryBlock memoryBlock) {
        // Returns the block's own length when positive. Otherwise it returns the private fPageSize
        // of the nearest AbstractTableRendering ancestor times 16, and 1024 when neither is
        // available. Example: a block reporting length 0 in a rendering whose fPageSize is 8 gives
        // 128.
        long blockLength = memoryBlock.getLength();
        if (blockLength > 0) {
            return blockLength;
        }

        try {
            Class<?> clazz = rendering.getClass();
            // Walks up from the rendering's runtime class, comparing fully qualified names; if no
            // ancestor matches, clazz ends as null.
            while (clazz != null) {
                if (clazz.getName().equals("org.eclipse.debug.ui.memory.AbstractTableRendering")) {
                    break;
                }
                clazz = clazz.getSuperclass();
            }
            if (clazz == null) {
                return 1024;
            }

            Field pageSizeField = clazz.getDeclaredField("fPageSize");
            pageSizeField.setAccessible(true);
            // A missing field or an access failure lands in the catch and falls through to 1024,
            // as does a page size of zero or less.
            int pageSize = pageSizeField.getInt(rendering);
            if (pageSize > 0) {
                return pageSize * 16;
            }
        } catch (Exception e) {
            // Fall through
        }

        return 1024;
    }

    /**
     * Fallback used by run() when no rendering is active; fSite is non-null here because run()
     * checked it. Only renderings whose block implements IMemoryBlockUpdatePolicyProvider are
     * handled, with no forced read and no AddressExclusionManager toggle. An exception from
     * getRenderings or clearCache is not caught here and ends the whole walk in run()'s catch.
     */
    private void refreshAllRenderings() {
        logInfo("Refreshing all renderings...");
        IMemoryRenderingContainer[] containers = fSite.getMemoryRenderingContainers();
        logInfo("Found " + containers.length + " rendering containers");

        int refreshCount = 0;
        for (int i = 0; i < containers.length; i++) {
            IMemoryRenderingContainer container = containers[i];
            IMemoryRendering[] renderings = container.getRenderings();
            logInfo("Container " + i + " has " + renderings.length + " renderings");

            for (int j = 0; j < renderings.length; j++) {
                IMemoryRendering rendering = renderings[j];
                IMemoryBlock memoryBlock = rendering.getMemoryBlock();

                if (memoryBlock instanceof IMemoryBlockUpdatePolicyProvider) {
                    logInfo("Refreshing rendering " + j + ": " + rendering.getClass().getSimpleName());
                    ((IMemoryBlockUpdatePolicyProvider) memoryBlock).clearCache();

                    // Clear DsfMemoryBlock internal cache (fBlock)
                    clearDsfMemoryBlockInternalCache(memoryBlock);

                    // Clear MIMemoryCache
                    clearMIMemoryCache(memoryBlock);

                    callRefreshMethod(rendering);
                    // Counted even when the rendering turned out to have no refresh() method.
                    refreshCount++;
                }
            }
        }

        logInfo("Successfully refreshed " + refreshCount + " renderings");
    }

    /**
     * Request memory directly from the MIMemory service and wait for the result.
     *
     * @param memoryBlock The memory block to read
     * @param length Length to read in bytes
     */
    private void forceImmediateMemoryRead(IMemoryBlock memoryBlock, long length) {
        // Reads length bytes through MIMemory, blocking the calling thread until the asynchronous
        // request completes or five seconds pass. It acts only on a DsfMemoryBlock that is also an
        // IMemoryBlockExtension, whose session is known and whose memory service is MIMemory; in
        // every other case it returns without reading.
        try {
            if (memoryBlock instanceof DsfMemoryBlock) {
                DsfMemoryBlock dsfBlock = (DsfMemoryBlock) memoryBlock;

                BigInteger startAddress = null;
                // Start-address fallbacks, in order: the big base address, then the block start
                // address, then the long start address when it is not negative. A block with none
                // of these, or a length of zero or less, is not read.
                if (memoryBlock instanceof IMemoryBlockExtension) {
                    IMemoryBlockExtension ext = (IMemoryBlockExtension) memoryBlock;
                    try {
                        startAddress = ext.getBigBaseAddress();
                    } catch (DebugException e) {
                        /* ignore */
                    }
                    if (startAddress == null) {
                        startAddress = ext.getMemoryBlockStartAddress();
                    }
                    if (startAddress == null) {
                        long startAddrLong = memoryBlock.getStartAddress();
                        if (startAddrLong >= 0) {
                            startAddress = BigInteger.valueOf(startAddrLong);
                        }
                    }
                }
                if (startAddress == null || length <= 0) {
                    return;
                }

                Object adapter = dsfBlock.getAdapter(DsfMemoryBlockRetrieval.class);
                if (adapter instanceof DsfMemoryBlockRetrieval) {
                    DsfMemoryBlockRetrieval retrieval = (DsfMemoryBlockRetrieval) adapter;
                    DsfSession session = retrieval.getSession();

                    if (session != null) {
                        // Use DSF service tracker to get MIMemory service
                        DsfServicesTracker tracker = new DsfServicesTracker(GdbUIPlugin.getBundleContext(), session.getId());

                        // Get IMemory service (generic interface)
                        IMemory memoryService = tracker.getService(IMemory.class);

                        // For an IMemory that is not MIMemory nothing is read, but the tracker is
                        // still disposed. The request starts at startAddress.longValue(), which
                        // keeps only the low 64 bits.
                        if (memoryService instanceof MIMemory) {
                            MIMemory miMemory = (MIMemory) memoryService;

                            // Get DMC from the memory block
                            IDMContext dmc = dsfBlock.getContext();

                            // Start read at the block's base address
                            IAddress iAddress = new Addr64(startAddress.longValue());

                            // Create a CountDownLatch to wait for async completion
                            final CountDownLatch latch = new CountDownLatch(1);
                            // One-element arrays let the anonymous monitor store results into
                            // effectively final locals. After the latch wait, a timeout leaves
                            // both holders null and is not reported.
                            final MemoryByte[][] resultHolder = new MemoryByte[1][];
                            final Exception[] exceptionHolder = new Exception[1];

                            // Request memory with blocking wait
                            miMemory.getMemory(
                                (IMemory.IMemoryDMContext) dmc,
                                iAddress,
                                0, // offset
                                1, // wordSize
                                (int)length, // count
                                new DataRequestMonitor<MemoryByte[]>(
                                    session.getExecutor(), null) {
                                    // Runs on the session executor. The data is stored before
                                    // countDown, so the waiting thread sees it once await returns.
                                    @Override
                                    protected void handleSuccess() {
                                        resultHolder[0] = getData();
                                        latch.countDown();
                                    }

                                    @Override
                                    protected void handleError() {
                                        // A Throwable that is not an Exception is wrapped, so the
                                        // holder always has Exception type.
                                        Throwable t = getStatus().getException();
                                        exceptionHolder[0] = (t instanceof Exception) ? (Exception)t : new Exception(t);
                                        latch.countDown();
                                    }
                                });

                            // Wait for completion (max 5 seconds)
                            latch.await(5, TimeUnit.SECONDS);

                            // If we got an exception, log it but don't fail
                            if (exceptionHolder[0] != null) {
                                // A recorded error is only printed; the method still returns
                                // normally.
                                exceptionHolder[0].printStackTrace();
                            }
                        }

                        // Clean up tracker
                        tracker.dispose();
                    }
                }
            }
        } catch (Exception e) {
            // Log but don't fail
            e.printStackTrace();
        }
    }

    /**
     * Clear the CommandCache and MIMemoryCache of the block's MIMemory service.
     *
     * @param memoryBlock The memory block to clear cache for
     */
    private static void clearMIMemoryCache(IMemoryBlock memoryBlock) {
        // Looks up the MIMemory service of the block's own session, resets its command cache for
        // the block's context, then removes that context's entry from the private fMemoryCaches
        // map. Non-DSF blocks, blocks without a retrieval adapter or session, and services other
        // than MIMemory are passed over. Any reflection failure is logged as non-critical.
        try {
            if (memoryBlock instanceof DsfMemoryBlock) {
                DsfMemoryBlock dsfBlock = (DsfMemoryBlock) memoryBlock;

                // Get IMemoryDMContext from the memory block
                IDMContext dmc = dsfBlock.getContext();

                Object adapter = dsfBlock.getAdapter(DsfMemoryBlockRetrieval.class);
                if (adapter instanceof DsfMemoryBlockRetrieval) {
                    DsfMemoryBlockRetrieval retrieval = (DsfMemoryBlockRetrieval) adapter;
                    DsfSession session = retrieval.getSession();

                    if (session != null) {
                        // Use DSF service tracker to get MIMemory service
                        DsfServicesTracker tracker = new DsfServicesTracker(GdbUIPlugin.getBundleContext(), session.getId());
                        try {
                            // Get IMemory service (generic interface)
                            IMemory memoryService = tracker.getService(IMemory.class);

                            if (memoryService instanceof MIMemory) {
                                MIMemory miMemory = (MIMemory) memoryService;

                                // The service's caches belong to the session's executor, so
                                // they are cleared there, and the forced read that follows
                                // waits until they are.
                                session.getExecutor().submit(() -> {
                                    // Step 1: Clear CommandCache
                                    clearCommandCache(miMemory, dmc);

                                    // Step 2: Remove the MIMemoryCache for this context
                                    Field cachesField = MIMemory.class.getDeclaredField("fMemoryCaches");
                                    cachesField.setAccessible(true);
                                    // The unchecked cast assumes a map keyed by memory context; a context
                                    // of any other type simply finds no entry.
                                    Map<IMemory.IMemoryDMContext, ?> fMemoryCaches = (Map<IMemory.IMemoryDMContext, ?>)cachesField.get(miMemory);

                                    if (fMemoryCaches != null && fMemoryCaches.containsKey(dmc)) {
                                        // Only this context's entry is removed; caches for other contexts
                                        // in the map are untouched.
                                        fMemoryCaches.remove(dmc);
                                        logInfo("MIMemoryCache removed from map (will be recreated on next access)");
                                    } else {
                                        logInfo("MIMemoryCache not found in map (already cleared or never created)");
                                    }
                                    return null;
                                }).get();
                            }
                        } finally {
                            // Clean up tracker, also when a step above failed
                            tracker.dispose();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Log but don't fail - cache clearing is best-effort
            logInfo("Failed to clear MIMemoryCache (non-critical): " + e.getMessage());
        }
    }

    /**
     * Clear CommandCache for the given context
     *
     * @param miMemory The MIMemory service instance
     * @param dmc The IMemoryDMContext to clear cache for
     */
    private static void clearCommandCache(MIMemory miMemory, IDMContext dmc) {
        // fCommandCache is read from MIMemory's declared fields, and reset(IDMContext) is looked
        // up as a public method on the cache's runtime class. A null cache is only logged. Every
        // failure is logged and printed, never rethrown, so clearMIMemoryCache still goes on to
        // the map removal.
        try {
            // Use reflection to access fCommandCache field
            Field commandCacheField = MIMemory.class.getDeclaredField("fCommandCache");
            commandCacheField.setAccessible(true);

            Object commandCache = commandCacheField.get(miMemory);

            if (commandCache != null) {
                // Call reset(IDMContext) method to clear cache for this context
                Method resetMethod = commandCache.getClass().getMethod("reset", IDMContext.class);
                resetMethod.invoke(commandCache, dmc);
                logInfo("CommandCache cleared for context (forces fresh GDB command)");
            } else {
                logInfo("CommandCache is null (not initialized yet)");
            }
        } catch (Exception e) {
            // Log but don't fail - cache clearing is best-effort
            logInfo("Failed to clear CommandCache (non-critical): " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Call refresh() method on rendering if it exists
     *
     * @param rendering The rendering to refresh
     */
    private static void callRefreshMethod(IMemoryRendering rendering) {
        // Finds only a public, no-argument refresh() on the rendering's class or its ancestors.
        // Its absence is logged as info, while an exception raised inside refresh() is logged as
        // an error; neither is rethrown.
        try {
            // Try to call refresh() method via reflection
            Method refreshMethod = rendering.getClass().getMethod("refresh");
            refreshMethod.invoke(rendering);
            logInfo("refresh() method called on: " + rendering.getClass().getSimpleName());
        } catch (NoSuchMethodException e) {
            logInfo("Rendering does not have refresh() method: " + rendering.getClass().getName());
        } catch (Exception e) {
            logError("Failed to call refresh() method", e);
        }
    }

    /**
     * Every message is printed to standard output. It is also added to the plugin log at INFO
     * level when GdbUIPlugin.getDefault() is non-null; otherwise it is only printed.
     */
    private static void logInfo(String message) {
        System.out.println("[MemoryForceRefresh] " + message);
        if (GdbUIPlugin.getDefault() != null) {
            GdbUIPlugin.getDefault().getLog().log(new Status(IStatus.INFO, GdbUIPlugin.PLUGIN_ID, message));
        }
    }

    /**
     * Same split as logInfo at ERROR level: message and stack trace go to standard error, and the
     * exception is attached to the plugin log entry when the plugin instance exists.
     */
    private static void logError(String message, Exception e) {
        System.err.println("[MemoryForceRefresh] ERROR: " + message);
        e.printStackTrace();
        if (GdbUIPlugin.getDefault() != null) {
            GdbUIPlugin.getDefault().getLog().log(new Status(IStatus.ERROR, GdbUIPlugin.PLUGIN_ID, message, e));
        }
    }

    /**
     * Enables the action for any selection, including an empty one; whether anything happens is
     * decided in run() by whether fSite is set.
     */
    @Override
    public void selectionChanged(IAction action, ISelection selection) {
        action.setEnabled(true);
    }
}
