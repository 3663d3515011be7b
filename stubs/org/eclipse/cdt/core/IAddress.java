/*
 * Stand-in for the debugger framework's address type: only what this plug-in and the other
 * stand-ins call.
 */
package org.eclipse.cdt.core;

import java.math.BigInteger;

public interface IAddress {

	/** The address as an unsigned number. */
	BigInteger getValue();
}
