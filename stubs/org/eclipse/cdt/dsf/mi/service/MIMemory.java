/*
 * Stand-in for the debugger framework's memory service. The target's memory is a byte array from
 * address 0 that the host may change at any time, as a running program would. Reads are answered
 * from two caches, as the real service does: a command cache of whole earlier reads, then a
 * per-context cache of single bytes, and only the bytes missing from both come from the target.
 * While address exclusion is on, excluded addresses are never read and come back unreadable.
 */
package org.eclipse.cdt.dsf.mi.service;

import java.math.BigInteger;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.cdt.core.IAddress;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IMemory;
import org.eclipse.cdt.dsf.gdb.internal.AddressExclusionManager;
import org.eclipse.debug.core.model.MemoryByte;

public class MIMemory implements IMemory {

	private final byte[] fTarget;
	private final Map<IMemoryDMContext, Map<BigInteger, MemoryByte>> fMemoryCaches = new ConcurrentHashMap<>();
	private final CommandCache fCommandCache = new CommandCache();

	/** @param target the target's memory from address 0; the caller keeps it and may change it */
	public MIMemory(byte[] target) {
		fTarget = target;
	}

	/** Reads count words of wordSize bytes from address plus offset words. */
	public void getMemory(IMemoryDMContext ctx, IAddress address, long offset, int wordSize, int count,
			DataRequestMonitor<MemoryByte[]> rm) {
		BigInteger start = address.getValue().add(BigInteger.valueOf(offset * wordSize));
		int length = wordSize * count;
		String key = start + "/" + length; //$NON-NLS-1$
		Map<String, MemoryByte[]> commands = fCommandCache.fResults.computeIfAbsent(ctx, c -> new ConcurrentHashMap<>());
		rm.setData(commands.computeIfAbsent(key, k -> readThroughCache(ctx, start, length)).clone());
		rm.done();
	}

	private MemoryByte[] readThroughCache(IMemoryDMContext ctx, BigInteger start, int length) {
		Map<BigInteger, MemoryByte> cache = fMemoryCaches.computeIfAbsent(ctx, c -> new ConcurrentHashMap<>());
		MemoryByte[] result = new MemoryByte[length];
		for (int i = 0; i < length; i++) {
			BigInteger address = start.add(BigInteger.valueOf(i));
			MemoryByte b = cache.get(address);
			if (b == null) {
				b = readTarget(address);
				if (b.isReadable()) {
					cache.put(address, b);
				}
			}
			result[i] = b;
		}
		return result;
	}

	private MemoryByte readTarget(BigInteger address) {
		if (AddressExclusionManager.getInstance().isExcluded(address) || address.signum() < 0
				|| address.compareTo(BigInteger.valueOf(fTarget.length)) >= 0) {
			return new MemoryByte((byte) 0, (byte) 0);
		}
		return new MemoryByte(fTarget[address.intValue()], MemoryByte.READABLE);
	}

	/** Whole reads by context, as earlier commands answered them. */
	public static class CommandCache {
		private final Map<IDMContext, Map<String, MemoryByte[]>> fResults = new ConcurrentHashMap<>();

		/** Drops the reads of that context, so the next one is sent again. */
		public void reset(IDMContext ctx) {
			fResults.remove(ctx);
		}
	}

	/** Tells the session's listeners that memory of a context changed at some addresses. */
	public class MemoryChangedEvent {
		private final IMemoryDMContext fContext;
		private final IAddress[] fAddresses;

		public MemoryChangedEvent(IMemoryDMContext context, IAddress[] addresses) {
			fContext = context;
			fAddresses = addresses;
		}

		public IMemoryDMContext getDMContext() {
			return fContext;
		}

		public IAddress[] getAddresses() {
			return fAddresses;
		}
	}
}
