package com.tm.monitoring.state;

/**
 * The power manager's states as the middle generation's observers report them.
 */
public final class PowerManagerStates {

	/**
	 * Power save mode.
	 */
	public enum ActivityState {
		ACTIVE, INACTIVE
	}

	/**
	 * Device idle (doze) mode.
	 */
	public enum DozeState {
		ACTIVE, INACTIVE
	}

	private PowerManagerStates() {
	}
}
