/*
 * Stand-in for the debugger framework's data-model context: only the member this plug-in calls.
 */
package org.eclipse.cdt.dsf.datamodel;

public interface IDMContext {

	/** The id of the debug session the context belongs to. */
	String getSessionId();
}
