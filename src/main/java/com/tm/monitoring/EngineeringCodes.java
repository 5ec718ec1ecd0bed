package com.tm.monitoring;

/**
 * The takt pairs that switch engineering and friendly-user mode when they are entered as call
 * takts, read from the "first/next" forms in {@link TMConstants}.
 */
public final class EngineeringCodes {

	public static final int ENGINEERING_MODE = 0;

	public static final int FRIENDLY_USER_MODE = 1;

	private EngineeringCodes() {
	}

	/**
	 * @return the first and the next takt of the mode's pair
	 */
	public static int[] getCodes(int mode) {
		final String[] pair = (mode == ENGINEERING_MODE ? TMConstants.ENGINEERINGMODE_E
				: TMConstants.FRIENDLYUSERMODE_E).split("/");
		return new int[] { Integer.parseInt(pair[0]), Integer.parseInt(pair[1]) };
	}
}
