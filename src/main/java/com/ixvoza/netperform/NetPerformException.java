package com.ixvoza.netperform;

/**
 * The exception that is thrown if a request is initiated with illegal parameters or in an invalid state.
 */
public class NetPerformException extends IllegalArgumentException {

	/**
	 * Unchecked because it extends IllegalArgumentException, so it can escape methods that do not
	 * declare it.
	 */
	public NetPerformException(String exceptionReason) {
		super(exceptionReason);
	}

}
