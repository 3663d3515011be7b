/*
 * Stand-in for the debugger framework's services tracker: finds the services of one session.
 */
package org.eclipse.cdt.dsf.service;

import org.osgi.framework.BundleContext;

public class DsfServicesTracker {

	private final String fSessionId;
	private volatile boolean fDisposed;

	/** The bundle context is not needed outside an OSGi runtime and may be null. */
	public DsfServicesTracker(BundleContext context, String sessionId) {
		fSessionId = sessionId;
	}

	/** The session's service of that type; null once disposed or when the session has ended. */
	public <T> T getService(Class<T> type) {
		DsfSession session = DsfSession.getSession(fSessionId);
		return fDisposed || session == null ? null : session.getService(type);
	}

	public void dispose() {
		fDisposed = true;
	}
}
