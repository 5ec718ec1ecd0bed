package com.tm.corelib;

/**
 * The exception that is thrown if a data request is initiated with illegal parameters or in an invalid state
 */

public class ROException extends IllegalArgumentException {

	/**
	 * Unchecked because it extends IllegalArgumentException, so it can escape methods that do not
	 * declare it.
	 */
	public ROException(String exceptionReason) {
		super(exceptionReason);
	}

}
