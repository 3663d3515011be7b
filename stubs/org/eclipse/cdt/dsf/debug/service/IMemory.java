/*
 * Stand-in for the debugger framework's memory service type and its memory context.
 */
package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.dsf.datamodel.IDMContext;

public interface IMemory {

	/** A context whose memory can be read, such as one process. */
	interface IMemoryDMContext extends IDMContext {
	}
}
