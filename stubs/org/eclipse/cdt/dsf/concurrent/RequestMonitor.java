/*
 * Stand-in for the debugger framework's request monitor: the completion callback of an
 * asynchronous request, with only what this plug-in and the other stand-ins call.
 */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class RequestMonitor {

	private final Executor fExecutor;
	private final RequestMonitor fParent;
	private volatile IStatus fStatus = Status.OK_STATUS;

	/**
	 * @param executor where the completion handlers run
	 * @param parent completed by the default handlers; may be null
	 */
	public RequestMonitor(Executor executor, RequestMonitor parent) {
		fExecutor = executor;
		fParent = parent;
	}

	public IStatus getStatus() {
		return fStatus;
	}

	public void setStatus(IStatus status) {
		fStatus = status;
	}

	/** Marks the request complete: handleSuccess or handleError runs on the executor. */
	public void done() {
		fExecutor.execute(() -> {
			if (fStatus.isOK()) {
				handleSuccess();
			} else {
				handleError();
			}
		});
	}

	/** By default completes the parent. */
	protected void handleSuccess() {
		if (fParent != null) {
			fParent.done();
		}
	}

	/** By default passes this monitor's status to the parent and completes it. */
	protected void handleError() {
		if (fParent != null) {
			fParent.setStatus(fStatus);
			fParent.done();
		}
	}
}
