/*
 * Stand-in for the debugger framework's memory block: a range of one memory context from a base
 * address, read through its session's MIMemory. The last read is kept in fBlock at fBlockAddress
 * and answers every later read that lies inside it, until the cache is cleared.
 */
package org.eclipse.cdt.dsf.debug.model;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.debug.internal.provisional.model.IMemoryBlockUpdatePolicyProvider;
import org.eclipse.cdt.dsf.debug.service.IMemory.IMemoryDMContext;
import org.eclipse.cdt.dsf.mi.service.MIMemory;
import org.eclipse.cdt.utils.Addr64;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlockExtension;
import org.eclipse.debug.core.model.IMemoryBlockRetrieval;
import org.eclipse.debug.core.model.MemoryByte;

public class DsfMemoryBlock implements IMemoryBlockExtension, IMemoryBlockUpdatePolicyProvider {

	private static final String MODEL_ID = "org.eclipse.cdt.dsf.gdb"; //$NON-NLS-1$

	private final DsfMemoryBlockRetrieval fRetrieval;
	private final IMemoryDMContext fContext;
	private final String fExpression;
	private final long fLength;
	private final List<Object> fConnections = new CopyOnWriteArrayList<>();
	private volatile BigInteger fBaseAddress;
	private MemoryByte[] fBlock;
	private BigInteger fBlockAddress;

	public DsfMemoryBlock(DsfMemoryBlockRetrieval retrieval, IMemoryDMContext context, String expression,
			BigInteger address, long length) {
		fRetrieval = retrieval;
		fContext = context;
		fExpression = expression;
		fBaseAddress = address;
		fLength = length;
	}

	public IMemoryDMContext getContext() {
		return fContext;
	}

	@Override
	public synchronized void clearCache() {
		fBlock = null;
		fBlockAddress = null;
	}

	/** Tells the views that the block's content changed. */
	public void handleMemoryChange(BigInteger address) {
		DebugPlugin.getDefault().fireDebugEventSet(
				new DebugEvent[] { new DebugEvent(this, DebugEvent.CHANGE, DebugEvent.CONTENT) });
	}

	@Override
	public synchronized MemoryByte[] getBytesFromAddress(BigInteger address, long units) throws DebugException {
		if (fBlock != null && fBlockAddress != null) {
			long offset = address.subtract(fBlockAddress).longValue();
			if (offset >= 0 && offset + units <= fBlock.length) {
				return Arrays.copyOfRange(fBlock, (int) offset, (int) (offset + units));
			}
		}
		MIMemory memory = fRetrieval.getSession().getService(MIMemory.class);
		if (memory == null) {
			throw error("No memory service"); //$NON-NLS-1$
		}
		CountDownLatch latch = new CountDownLatch(1);
		DataRequestMonitor<MemoryByte[]> rm = new DataRequestMonitor<MemoryByte[]>(fRetrieval.getSession().getExecutor(), null) {
			@Override
			protected void handleSuccess() {
				latch.countDown();
			}

			@Override
			protected void handleError() {
				latch.countDown();
			}
		};
		memory.getMemory(fContext, new Addr64(address.longValue()), 0, 1, (int) units, rm);
		try {
			if (!latch.await(5, TimeUnit.SECONDS) || !rm.getStatus().isOK()) {
				throw error("Memory read failed at 0x" + address.toString(16)); //$NON-NLS-1$
			}
		} catch (InterruptedException e) {
			throw error("Memory read interrupted"); //$NON-NLS-1$
		}
		fBlock = rm.getData();
		fBlockAddress = address;
		return fBlock.clone();
	}

	private static DebugException error(String message) {
		return new DebugException(new Status(IStatus.ERROR, MODEL_ID, message));
	}

	@Override
	public MemoryByte[] getBytesFromOffset(BigInteger unitOffset, long units) throws DebugException {
		return getBytesFromAddress(fBaseAddress.add(unitOffset), units);
	}

	@Override
	public byte[] getBytes() throws DebugException {
		MemoryByte[] bytes = getBytesFromAddress(fBaseAddress, fLength);
		byte[] values = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			values[i] = bytes[i].getValue();
		}
		return values;
	}

	@Override
	public void setBaseAddress(BigInteger address) {
		fBaseAddress = address;
		clearCache();
	}

	@Override
	public BigInteger getBigBaseAddress() throws DebugException {
		return fBaseAddress;
	}

	@Override
	public long getStartAddress() {
		return fBaseAddress.longValue();
	}

	@Override
	public long getLength() {
		return fLength;
	}

	@Override
	public BigInteger getBigLength() {
		return BigInteger.valueOf(fLength);
	}

	@Override
	public String getExpression() {
		return fExpression;
	}

	/** The block can address the whole memory, so it has no hard start or end. */
	@Override
	public BigInteger getMemoryBlockStartAddress() {
		return null;
	}

	@Override
	public BigInteger getMemoryBlockEndAddress() {
		return null;
	}

	@Override
	public int getAddressSize() {
		// Fixed at 8 bytes in this stub, whereas the real block asks the session's memory service
		// for the target's address size.
		return 8;
	}

	@Override
	public int getAddressableSize() {
		return 1;
	}

	@Override
	public boolean supportBaseAddressModification() {
		return true;
	}

	@Override
	public boolean supportsChangeManagement() {
		return false;
	}

	@Override
	public boolean supportsValueModification() {
		return false;
	}

	@Override
	public void setValue(long offset, byte[] bytes) throws DebugException {
		// Always throws in this stub, while the real block writes the bytes to the target through
		// the memory service.
		throw error("Memory is read-only"); //$NON-NLS-1$
	}

	@Override
	public void setValue(BigInteger offset, byte[] bytes) throws DebugException {
		// Same as the long-offset form: this stub rejects every write, unlike the real block,
		// which writes through the memory service.
		throw error("Memory is read-only"); //$NON-NLS-1$
	}

	@Override
	public void connect(Object client) {
		fConnections.add(client);
	}

	@Override
	public void disconnect(Object client) {
		fConnections.remove(client);
	}

	@Override
	public Object[] getConnections() {
		return fConnections.toArray();
	}

	@Override
	public void dispose() {
		clearCache();
	}

	/** The retrieval here is no platform retrieval, so there is none to give. */
	@Override
	public IMemoryBlockRetrieval getMemoryBlockRetrieval() {
		return null;
	}

	@Override
	public String getModelIdentifier() {
		return MODEL_ID;
	}

	@Override
	public IDebugTarget getDebugTarget() {
		// Always null in this stub, where the real block answers with its retrieval's debug target
		// and launch.
		return null;
	}

	@Override
	public ILaunch getLaunch() {
		return null;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return adapter.isInstance(fRetrieval) ? adapter.cast(fRetrieval) : null;
	}
}
