/*
 * Stand-in for the debugger framework's memory block cache control: only the member this plug-in
 * calls.
 */
package org.eclipse.cdt.dsf.debug.internal.provisional.model;

public interface IMemoryBlockUpdatePolicyProvider {

	/** Drops what the block has cached, so its next read goes to the memory service. */
	void clearCache();
}
