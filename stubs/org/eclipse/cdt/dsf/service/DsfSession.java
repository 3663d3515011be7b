/*
 * Stand-in for the debugger framework's debug session: sessions by id, active until ended, one
 * executor thread, a registry of services by type, and service events handed to listeners.
 */
package org.eclipse.cdt.dsf.service;

import java.util.Dictionary;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public class DsfSession {

	private static final Map<String, DsfSession> fSessions = new ConcurrentHashMap<>();
	private static final AtomicInteger fNextId = new AtomicInteger();

	private final String fId;
	private final ExecutorService fExecutor;
	private final List<Object> fServices = new CopyOnWriteArrayList<>();
	private final List<Consumer<Object>> fListeners = new CopyOnWriteArrayList<>();
	private volatile boolean fActive = true;

	private DsfSession(String id) {
		fId = id;
		fExecutor = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "DSF session " + id); //$NON-NLS-1$
			t.setDaemon(true);
			return t;
		});
	}

	public static DsfSession startSession() {
		DsfSession session = new DsfSession(Integer.toString(fNextId.getAndIncrement()));
		fSessions.put(session.fId, session);
		return session;
	}

	/** The session stops being active and can no longer be found by its id. */
	public static void endSession(DsfSession session) {
		session.fActive = false;
		fSessions.remove(session.fId);
	}

	/** The active session with that id, or null. */
	public static DsfSession getSession(String id) {
		return fSessions.get(id);
	}

	public String getId() {
		return fId;
	}

	public boolean isActive() {
		return fActive;
	}

	public ExecutorService getExecutor() {
		return fExecutor;
	}

	public void registerService(Object service) {
		fServices.add(service);
	}

	/** The first registered service of that type, or null. */
	public <T> T getService(Class<T> type) {
		for (Object service : fServices) {
			if (type.isInstance(service)) {
				return type.cast(service);
			}
		}
		return null;
	}

	public void addServiceEventListener(Consumer<Object> listener) {
		fListeners.add(listener);
	}

	/** Hands the event to every listener on the session's executor. */
	public void dispatchEvent(Object event, Dictionary<String, ?> properties) {
		fExecutor.execute(() -> fListeners.forEach(l -> l.accept(event)));
	}
}
