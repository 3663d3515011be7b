/*
 * Stand-in for the debugger framework's 64-bit address: only what this plug-in and the other
 * stand-ins call.
 */
package org.eclipse.cdt.utils;

import java.math.BigInteger;

import org.eclipse.cdt.core.IAddress;

public class Addr64 implements IAddress {

	private final BigInteger fValue;

	/** The 64 bits of value are read as unsigned, so -1 is 0xFFFFFFFFFFFFFFFF. */
	public Addr64(long value) {
		fValue = new BigInteger(Long.toUnsignedString(value));
	}

	@Override
	public BigInteger getValue() {
		return fValue;
	}
}
