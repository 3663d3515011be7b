/*
 * Stand-in for the debugger framework's memory block retrieval: the session its blocks read from.
 */
package org.eclipse.cdt.dsf.debug.model;

import org.eclipse.cdt.dsf.service.DsfSession;

public class DsfMemoryBlockRetrieval {

	private final DsfSession fSession;

	public DsfMemoryBlockRetrieval(DsfSession session) {
		fSession = session;
	}

	public DsfSession getSession() {
		return fSession;
	}
}
