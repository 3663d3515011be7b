package org.eclipse.cdt.dsf.gdb.internal;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * The address ranges that memory reads must not touch, and whether that exclusion is on. One
 * instance is shared by the settings dialog, the refresh actions and the memory service.
 */
public class AddressExclusionManager {

	/** An excluded range; both ends are inclusive. */
	public static class AddressRange {
		public final BigInteger start;
		public final BigInteger end;

		public AddressRange(BigInteger start, BigInteger end) {
			this.start = start;
			this.end = end;
		}
	}

	private static final AddressExclusionManager INSTANCE = new AddressExclusionManager();

	private volatile boolean fEnabled;
	private volatile List<AddressRange> fRanges = new ArrayList<>();

	private AddressExclusionManager() {
	}

	public static AddressExclusionManager getInstance() {
		return INSTANCE;
	}

	public boolean isEnabled() {
		return fEnabled;
	}

	public void setEnabled(boolean enabled) {
		fEnabled = enabled;
	}

	/** A copy; changing it leaves the settings alone. */
	public List<AddressRange> getExclusionRanges() {
		return new ArrayList<>(fRanges);
	}

	public void setExclusionRanges(List<AddressRange> ranges) {
		fRanges = new ArrayList<>(ranges);
	}

	/** True while exclusion is on and the address lies in one of the ranges. */
	public boolean isExcluded(BigInteger address) {
		if (!fEnabled) {
			return false;
		}
		for (AddressRange range : fRanges) {
			if (address.compareTo(range.start) >= 0 && address.compareTo(range.end) <= 0) {
				return true;
			}
		}
		return false;
	}
}
