/*
 * Refreshes one memory rendering so its bytes are read again from the debugger instead of coming
 * from cached data. run first picks a rendering: one set through setSelectedRendering, else the
 * first element of the view's selection, else the first active rendering of any container. It then
 * checks that the rendering belongs to one of the site's containers, moves the viewport to the
 * caret address when one can be read, and clears caches at several layers. Those layers are the
 * block's own cache, two private fields of DsfMemoryBlock, and MIMemory's command cache and
 * per-context cache, after which it forces a one-unit read and calls the rendering's refresh().
 * Private members are reached by reflection, and each helper catches its own exceptions, so a
 * failed step is logged and the later steps still run.
 */
package org.eclipse.cdt.dsf.gdb.ui;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Map;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.internal.provisional.model.IMemoryBlockUpdatePolicyProvider;
import org.eclipse.cdt.dsf.debug.model.DsfMemoryBlock;
import org.eclipse.cdt.dsf.debug.model.DsfMemoryBlockRetrieval;
import org.eclipse.cdt.dsf.debug.service.IMemory;
import org.eclipse.cdt.dsf.gdb.internal.ui.GdbUIPlugin;
import org.eclipse.cdt.dsf.mi.service.MIMemory;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IMemoryBlockExtension;
import org.eclipse.debug.ui.memory.IMemoryRendering;
import org.eclipse.debug.ui.memory.IMemoryRenderingContainer;
import org.eclipse.debug.ui.memory.IMemoryRenderingSite;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

/**
 * Action that refreshes memory data starting from the rendering that is
 * currently selected in the renderings pane.
 */
public class RefreshFromSelectedRenderingAction extends Action implements IViewActionDelegate {

    /**
     * Set only when the view passed to init is an IMemoryRenderingSite; while it is null, run
     * returns at once and does nothing.
     */
    private IMemoryRenderingSite fSite;
    private IViewPart fViewPart;
    /**
     * Written only by setSelectedRendering and never cleared here, so once it is non-null it
     * overrides the view's selection on every later run until it is replaced.
     */
    private IMemoryRendering fSelectedRendering;

    /**
     * Only the id, label and tooltip are set here; no view or site is known until the workbench
     * calls init.
     */
    public RefreshFromSelectedRenderingAction() {
        super();
        setId("org.eclipse.cdt.dsf.gdb.ui.refreshFromSelectedRenderingAction");
        setText("Refresh Current Page");
        setToolTipText("Refresh current page from GDB (clears cache)");
    }

    /**
     * Called with the hosting view; a view that is not a rendering site still gives a selection
     * source, but fSite stays null, so run stays inert.
     */
    @Override
    public void init(IViewPart view) {
        fViewPart = view;
        if (view instanceof IMemoryRenderingSite) {
            fSite = (IMemoryRenderingSite) view;
        }
    }

    /**
     * Sets the rendering to refresh, taking precedence over the view's selection.
     */
    public void setSelectedRendering(IMemoryRendering rendering) {
        fSelectedRendering = rendering;
    }

    /**
     * The delegate entry point forwards to Action.run(), so a delegated menu action and a direct
     * invocation share one path.
     */
    @Override
    public void run(IAction action) {
        run();
    }

    /**
     * Left empty because the selection is read from the view's selection provider at the moment
     * run executes, not tracked as it changes.
     */
    @Override
    public void selectionChanged(IAction action, ISelection selection) {
    }

    @Override
    public void run() {
        // Covers both cases where init was never called and where the view was not a rendering
        // site.
        if (fSite == null) {
            return;
        }

        // Any unexpected exception from the lookup or refresh below is logged as an error instead
        // of reaching the UI.
        try {
            logInfo("=== Refresh From Selected Rendering Started ===");

            // Get the selected rendering from the rendering view's selection
            IMemoryRendering selectedRendering = getSelectedRenderingFromSelection();
            // Reached only when the preset field, the selection, adaptation and the
            // active-rendering fallback all failed to give a rendering.
            if (selectedRendering == null) {
                logInfo("No rendering selected, nothing to refresh");
                return;
            }

            logInfo("Selected rendering: " + selectedRendering.getClass().getSimpleName());

            // Get all memory rendering containers
            IMemoryRenderingContainer[] containers = fSite.getMemoryRenderingContainers();
            if (containers == null || containers.length == 0) {
                logInfo("No memory rendering containers found");
                return;
            }

            // Find which container contains the selected rendering
            IMemoryRenderingContainer targetContainer = null;
            // Renderings are compared by identity, not equals, so the exact instance must be in a
            // container; the inner break leaves the rendering loop and the check below leaves the
            // container loop at the first match.
            for (IMemoryRenderingContainer container : containers) {
                IMemoryRendering[] renderings = container.getRenderings();
                for (IMemoryRendering rendering : renderings) {
                    if (rendering == selectedRendering) {
                        targetContainer = container;
                        break;
                    }
                }
                if (targetContainer != null) {
                    break;
                }
            }

            // A rendering that came from the selection or adaptation but is not held by any of the
            // site's containers stops the refresh here.
            if (targetContainer == null) {
                logInfo("Could not find container for selected rendering");
                return;
            }

            logInfo("Found container: " + targetContainer.getLabel());

            // Refresh memory from the selected rendering
            refreshFromRendering(targetContainer, selectedRendering);

            logInfo("=== Refresh From Selected Rendering Completed ===");

        } catch (Exception e) {
            logError("Refresh from selected rendering failed", e);
        }
    }

    /**
     * Get the currently selected rendering from the view's selection
     */
    private IMemoryRendering getSelectedRenderingFromSelection() {
        // Use the rendering set directly if there is one
        if (fSelectedRendering != null) {
            // The preset rendering wins even when the view currently selects a different one.
            logInfo("Using pre-set selected rendering: " + fSelectedRendering.getClass().getSimpleName());
            return fSelectedRendering;
        }

        // Otherwise try the view's selection provider
        if (fViewPart != null && fViewPart.getSite() != null) {
            ISelectionProvider selectionProvider = fViewPart.getSite().getSelectionProvider();
            if (selectionProvider != null) {
                // Only the first element of a structured selection is examined; extra elements of
                // a multi-selection are ignored, and an empty selection yields a null first
                // element, which falls through to the container fallback.
                ISelection selection = selectionProvider.getSelection();

                logInfo("Selection type: " + (selection != null ? selection.getClass().getName() : "null"));

                if (selection instanceof IStructuredSelection) {
                    IStructuredSelection structuredSelection = (IStructuredSelection) selection;
                    logInfo("StructuredSelection size: " + structuredSelection.size());
                    Object firstElement = structuredSelection.getFirstElement();
                    logInfo("First element type: " + (firstElement != null ? firstElement.getClass().getName() : "null"));

                    if (firstElement instanceof IMemoryRendering) {
                        logInfo("Found IMemoryRendering in selection: " + firstElement.getClass().getSimpleName());
                        return (IMemoryRendering) firstElement;
                    } else if (firstElement != null) {
                        logInfo("First element is not IMemoryRendering, trying to adapt...");
                        // Try to adapt to IMemoryRendering if it's an IAdaptable
                        IAdaptable adaptable = firstElement instanceof IAdaptable ? (IAdaptable) firstElement : null;
                        // Elements that are neither renderings nor IAdaptable, or whose adapter
                        // returns null, fall through to the fallback below.
                        if (adaptable != null) {
                            IMemoryRendering adapted = adaptable.getAdapter(IMemoryRendering.class);
                            if (adapted != null) {
                                logInfo("Successfully adapted to IMemoryRendering: " + adapted.getClass().getSimpleName());
                                return adapted;
                            }
                        }
                    }
                }
            } else {
                logInfo("SelectionProvider is null");
            }
        } else {
            logInfo("fViewPart or fViewPart.getSite() is null");
        }

        // Fallback: return the first active rendering found in the containers
        if (fSite != null) {
            // Containers are walked in the order the site returns them, and the first non-null
            // active rendering wins; with two panes that each show a rendering, the first pane's
            // rendering is used.
            IMemoryRenderingContainer[] containers = fSite.getMemoryRenderingContainers();
            if (containers != null) {
                for (IMemoryRenderingContainer container : containers) {
                    IMemoryRendering activeRendering = container.getActiveRendering();
                    if (activeRendering != null) {
                        logInfo("Fallback: found active rendering from container: " + activeRendering.getClass().getSimpleName());
                        return activeRendering;
                    }
                }
            }
        }

        // null tells run to log and stop without touching any cache.
        return null;
    }

    /**
     * Refresh memory starting from the given rendering: moves its viewport to
     * the caret address when one is available, then refreshes that rendering.
     */
    private void refreshFromRendering(IMemoryRenderingContainer container, IMemoryRendering startRendering) {
        // The caret lookup and viewport move are optional; refreshSingleRendering runs whether or
        // not a caret address was found.
        try {
            logInfo("=== Starting refresh from rendering: " + startRendering.getClass().getSimpleName());

            // Get current caret address using reflection (optional)
            BigInteger caretAddress = getCaretAddressFromRendering(startRendering);
            // Example: with the caret at 0x1000 the rendering is first sent to 0x1000 by
            // gotoAddress, so the page that is refreshed is the one holding the caret.
            if (caretAddress != null) {
                logInfo("Found caret address: 0x" + caretAddress.toString(16));
                // Change viewport to caret
                gotoAddressInRendering(startRendering, caretAddress);
            } else {
                logInfo("No caret address found, using current viewport");
            }

            // Refresh the selected rendering
            refreshSingleRendering(startRendering);

            logInfo("=== Refresh completed successfully ===");

        } catch (Exception e) {
            logError("Failed to refresh from selected rendering", e);
        }
    }

    /**
     * Get caret address from rendering using reflection
     * Returns null if not available (this is normal, not an error)
     */
    private BigInteger getCaretAddressFromRendering(IMemoryRendering rendering) {
        // Returns null when the field or method is missing, when the call fails, or when the
        // result is not a BigInteger; the caller reads null as keeping the current viewport.
        try {
            // Use reflection to access the internal Rendering object
            Class<?> renderingClass = rendering.getClass();
            logInfo("Rendering class: " + renderingClass.getName());

            Field renderingField = null;
            Object internalRendering = null;

            // Try to get fRendering field from the rendering or its superclass
            Class<?> currentClass = renderingClass;
            // getDeclaredField sees only fields declared on one class, so the loop climbs from the
            // concrete class through its superclasses and stops at the first class declaring
            // fRendering, or when the superclass becomes null.
            while (currentClass != null && renderingField == null) {
                try {
                    renderingField = currentClass.getDeclaredField("fRendering");
                    // getDeclaredField also returns non-public fields, but reading one needs
                    // access checks turned off first.
                    renderingField.setAccessible(true);
                    internalRendering = renderingField.get(rendering);
                    logInfo("Found internal Rendering object: " + internalRendering.getClass().getName());
                    break;
                } catch (NoSuchFieldException e) {
                    currentClass = currentClass.getSuperclass();
                }
            }

            if (internalRendering == null) {
                logInfo("Could not find internal Rendering object");
                return null;
            }

            Class<?> internalClass = internalRendering.getClass();

            // Try to get caret address via getCaretAddress() method
            Method getCaretAddressMethod = internalClass.getMethod("getCaretAddress");
            Object result = getCaretAddressMethod.invoke(internalRendering);
            if (result instanceof BigInteger) {
                return (BigInteger) result;
            }

            return null;

        } catch (Exception e) {
            // This is non-critical, just means caret address is not available
            logInfo("Failed to get caret address (non-critical): " + e.getMessage());
            return null;
        }
    }

    /**
     * Change rendering viewport to specific address using reflection
     */
    private void gotoAddressInRendering(IMemoryRendering rendering, BigInteger address) {
        // Uses the same field search as getCaretAddressFromRendering, but failures here are logged
        // as errors, while a missing caret address is logged only as info.
        try {
            // Use reflection to access the internal Rendering object
            Class<?> renderingClass = rendering.getClass();

            Field renderingField = null;
            Object internalRendering = null;

            // Try to get fRendering field from the rendering or its superclass
            Class<?> currentClass = renderingClass;
            while (currentClass != null && renderingField == null) {
                try {
                    renderingField = currentClass.getDeclaredField("fRendering");
                    renderingField.setAccessible(true);
                    internalRendering = renderingField.get(rendering);
                    break;
                } catch (NoSuchFieldException e) {
                    currentClass = currentClass.getSuperclass();
                }
            }

            if (internalRendering == null) {
                logInfo("Could not find internal Rendering object for gotoAddress");
                return;
            }

            Class<?> internalClass = internalRendering.getClass();
            // The internal object must expose a public gotoAddress taking exactly one BigInteger
            // parameter.
            Method gotoAddressMethod = internalClass.getMethod("gotoAddress", BigInteger.class);
            gotoAddressMethod.invoke(internalRendering, address);
            logInfo("Successfully changed viewport to address: 0x" + address.toString(16));

        } catch (Exception e) {
            logError("Failed to change viewport address", e);
        }
    }

    /**
     * Refresh a single memory rendering
     */
    private void refreshSingleRendering(IMemoryRendering rendering) {
        // Blocks that are neither DsfMemoryBlock nor IMemoryBlockUpdatePolicyProvider are left
        // untouched, with nothing logged.
        try {
            IMemoryBlock memoryBlock = rendering.getMemoryBlock();
            if (memoryBlock instanceof DsfMemoryBlock) {
                DsfMemoryBlock dsfBlock = (DsfMemoryBlock) memoryBlock;
                logInfo("Refreshing rendering for memory block at: " + dsfBlock.getExpression());

                // Order matters: every cache is cleared before the forced read so that read has to
                // go to the debugger, and refresh comes last so the rendering redraws from the new
                // data.
                dsfBlock.clearCache();

                // Clear DsfMemoryBlock's internal cache fields
                clearDsfMemoryBlockInternalCache(dsfBlock);

                // Clear the MIMemory caches to force a fresh GDB read
                logInfo("Clearing MIMemoryCache...");
                clearMIMemoryCache(dsfBlock);

                // Force a memory read through the memory block
                forceMemoryRead(rendering, dsfBlock);

                // Try to call refresh() method on the rendering itself
                logInfo("Calling refresh() method...");
                callRefreshMethod(rendering);

                logInfo("Rendering refresh triggered successfully");
            } else if (memoryBlock instanceof IMemoryBlockUpdatePolicyProvider) {
                // For a block that is not a DsfMemoryBlock, the two helpers called next return
                // without acting because both check for DsfMemoryBlock; only clearCache, the
                // forced read and refresh take effect.
                logInfo("Clearing DsfMemoryBlock cache...");
                ((IMemoryBlockUpdatePolicyProvider) memoryBlock).clearCache();

                // Clear DsfMemoryBlock's internal cache fields
                clearDsfMemoryBlockInternalCache(memoryBlock);

                // Clear the MIMemory caches to force a fresh GDB read
                logInfo("Clearing MIMemoryCache...");
                clearMIMemoryCache(memoryBlock);

                // Force memory read
                forceMemoryRead(rendering, memoryBlock);

                // Try to call refresh() method as well
                logInfo("Calling refresh() method...");
                callRefreshMethod(rendering);

                logInfo("Rendering refresh triggered successfully");
            }
        } catch (Exception e) {
            logError("Failed to refresh single rendering", e);
        }
    }

    /**
     * Force a read from GDB to fetch fresh data
     */
    private void forceMemoryRead(IMemoryRendering rendering, IMemoryBlock memoryBlock) {
        try {
            // Try to trigger a memory read via IMemoryBlockExtension if available
            if (memoryBlock instanceof IMemoryBlockExtension) {
                IMemoryBlockExtension ext = (IMemoryBlockExtension) memoryBlock;

                // Get data from start address to trigger a read
                BigInteger base = ext.getBigBaseAddress();
                long length = ext.getLength();

                // Example: base 0x2000 with length 256 asks for one unit at 0x2000; a null base or
                // a length of zero or less skips the read.
                if (base != null && length > 0) {
                    // Read only to trigger the fetch - data discarded
                    ext.getBytesFromAddress(base, Math.min(length, 1));
                }
            }

            // Look for a public method to update peripheral rendering values
            try {
                // An optional public hook found by name; NoSuchMethodException is ignored quietly,
                // while any other failure reaches the outer catch and is logged as non-critical.
                Method updateMethod = memoryBlock.getClass().getMethod("updatePeripheralRenderingValues");
                updateMethod.invoke(memoryBlock);
                logInfo("forceMemoryRead: updatePeripheralRenderingValues() invoked");
            } catch (NoSuchMethodException e) {
                // Not available on this memory block
            }
        } catch (Exception e) {
            logInfo("Force memory read failed (non-critical): " + e.getMessage());
        }
    }

    /**
     * Clear DsfMemoryBlock's internal cache fields (fBlock and fBlockAddress)
     */
    private void clearDsfMemoryBlockInternalCache(IMemoryBlock memoryBlock) {
        // Looks the fields up on DsfMemoryBlock.class itself, so they must be declared exactly
        // there; fBlock is set to null first, then fBlockAddress.
        try {
            if (memoryBlock instanceof DsfMemoryBlock) {
                DsfMemoryBlock dsfBlock = (DsfMemoryBlock) memoryBlock;

                // Clear fBlock field
                Field fBlockField = DsfMemoryBlock.class.getDeclaredField("fBlock");
                fBlockField.setAccessible(true);
                fBlockField.set(dsfBlock, null);

                // Clear fBlockAddress field
                Field fBlockAddressField = DsfMemoryBlock.class.getDeclaredField("fBlockAddress");
                fBlockAddressField.setAccessible(true);
                fBlockAddressField.set(dsfBlock, null);
            }
        } catch (Exception e) {
            // Written only to standard output, not to the plugin log, unlike the other helpers.
            System.out.println("[RefreshFromSelected] Warning: Failed to clear DsfMemoryBlock internal cache: " + e.getMessage());
        }
    }

    /**
     * Clear the MIMemory command cache for the block's context and remove the
     * block's MIMemoryCache from MIMemory's cache map, so the next read goes to GDB.
     */
    @SuppressWarnings("unchecked")
    private void clearMIMemoryCache(IMemoryBlock memoryBlock) {
        // Needs a DsfMemoryBlock; the block's DsfMemoryBlockRetrieval adapter provides the
        // session, and with no adapter or no session the method returns before creating a tracker.
        try {
            // Get the DsfMemoryBlock and its memory context
            if (memoryBlock instanceof DsfMemoryBlock) {
                DsfMemoryBlock dsfBlock = (DsfMemoryBlock) memoryBlock;

                // Get the context (IMemoryDMContext)
                IDMContext dmc = dsfBlock.getContext();

                // Get the session via DsfMemoryBlockRetrieval
                Object adapter = dsfBlock.getAdapter(DsfMemoryBlockRetrieval.class);
                if (!(adapter instanceof DsfMemoryBlockRetrieval)) {
                    return;
                }
                DsfMemoryBlockRetrieval retrieval = (DsfMemoryBlockRetrieval) adapter;

                DsfSession session = retrieval.getSession();
                if (session == null) {
                    return;
                }

                // Get IMemory service
                DsfServicesTracker tracker = new DsfServicesTracker(GdbUIPlugin.getBundleContext(), session.getId());
                try {
                    IMemory memoryService = tracker.getService(IMemory.class);

                    // Only the MIMemory implementation has its caches cleared; any other IMemory
                    // service is left alone, though the tracker is still disposed.
                    if (memoryService instanceof MIMemory) {
                        MIMemory miMemory = (MIMemory) memoryService;

                        // The service's caches belong to the session's executor, so they are
                        // cleared there, and the forced read that follows waits until they are.
                        session.getExecutor().submit(() -> {
                            // Reset the CommandCache for this context to force a fresh command
                            clearCommandCache(miMemory, dmc);

                            // Remove the MIMemoryCache from the fMemoryCaches map;
                            // it will be recreated on next access
                            Field cachesField = MIMemory.class.getDeclaredField("fMemoryCaches");
                            cachesField.setAccessible(true);
                            // Unchecked cast of the private map; only its keys matter here, so the value
                            // type stays a wildcard.
                            Map<IMemory.IMemoryDMContext, ?> fMemoryCaches = (Map<IMemory.IMemoryDMContext, ?>) cachesField.get(miMemory);

                            // The block's own context is the lookup key; when it is absent nothing is
                            // removed and only a message is logged.
                            if (fMemoryCaches != null && fMemoryCaches.containsKey(dmc)) {
                                fMemoryCaches.remove(dmc);
                                logInfo("MIMemoryCache removed from map (will be recreated on next access)");
                            } else {
                                logInfo("MIMemoryCache not found in map (already cleared or never created)");
                            }
                            return null;
                        }).get();
                    }
                } finally {
                    tracker.dispose();
                }
            }
        } catch (Exception e) {
            logInfo("Failed to clear MIMemoryCache (non-critical): " + e.getMessage());
        }
    }

    /**
     * Clear CommandCache for a specific context
     */
    private void clearCommandCache(MIMemory miMemory, IDMContext dmc) {
        // Reads MIMemory's private fCommandCache field and calls its public reset(IDMContext) by
        // reflection, so only that context's cached commands are reset.
        try {
            // Access CommandCache field via reflection
            Field commandCacheField = MIMemory.class.getDeclaredField("fCommandCache");
            commandCacheField.setAccessible(true);
            Object commandCache = commandCacheField.get(miMemory);

            if (commandCache != null) {
                // Reset the cache for this specific context using invoke
                Method resetMethod = commandCache.getClass().getMethod("reset", IDMContext.class);
                resetMethod.invoke(commandCache, dmc);
                logInfo("CommandCache cleared for context (forces fresh GDB command)");
            } else {
                logInfo("CommandCache is null (not initialized yet)");
            }
        } catch (Exception e) {
            logInfo("Failed to clear CommandCache (non-critical): " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Call refresh() method on the rendering using reflection
     */
    private void callRefreshMethod(IMemoryRendering rendering) {
        // Only a public refresh() with no parameters is used; a missing method is logged as info,
        // and any other failure as an error.
        try {
            // Look for a refresh() method with no arguments
            Method refreshMethod = rendering.getClass().getMethod("refresh");
            refreshMethod.invoke(rendering);
            logInfo("refresh() method called on: " + rendering.getClass().getSimpleName());
        } catch (NoSuchMethodException e) {
            // Method doesn't exist, that's ok
            logInfo("Rendering does not have refresh() method: " + rendering.getClass().getName());
        } catch (Exception e) {
            logError("Failed to call refresh() method", e);
        }
    }

    /**
     * Every message goes to standard output and, when the plugin instance exists, into the plugin
     * log as an INFO status under the plugin id.
     */
    private void logInfo(String message) {
        System.out.println("[RefreshFromSelected] " + message);
        if (GdbUIPlugin.getDefault() != null) {
            GdbUIPlugin.getDefault().getLog().log(new Status(IStatus.INFO, GdbUIPlugin.PLUGIN_ID, message));
        }
    }

    /**
     * Prints to standard error, adds the stack trace when e is non-null, and logs an ERROR status
     * carrying e when the plugin instance exists.
     */
    private void logError(String message, Throwable e) {
        System.err.println("[RefreshFromSelected] ERROR: " + message);
        if (e != null) {
            e.printStackTrace();
        }
        if (GdbUIPlugin.getDefault() != null) {
            GdbUIPlugin.getDefault().getLog().log(new Status(IStatus.ERROR, GdbUIPlugin.PLUGIN_ID, message, e));
        }
    }
}
