package com.tm.monitoring.calls.billing;

/**
 * Billing increments of a voice plan in seconds: the first increment is charged for every call
 * that has a duration, each started second increment after it is charged in full (e.g. 60/60
 * bills per started minute, 60/1 bills the first minute and then per second).
 */
public class CallBilling {

	private int firstIncrement = 1;
	private int secondIncrement = 1;

	public CallBilling() {
	}

	public int getFirstIncrement() {
		return firstIncrement;
	}

	public void setFirstIncrement(int firstIncrement) {
		this.firstIncrement = firstIncrement;
	}

	public int getSecondIncrement() {
		return secondIncrement;
	}

	public void setSecondIncrement(int secondIncrement) {
		this.secondIncrement = secondIncrement;
	}

	/**
	 * Billed duration of one call.
	 *
	 * @param duration call duration in seconds
	 * @return billed duration in seconds
	 */
	public long bill(long duration) {
		if (duration <= 0) {
			return 0;
		}
		long first = Math.max(firstIncrement, 0);
		if (duration <= first) {
			return first;
		}
		long rest = duration - first;
		if (secondIncrement > 1) {
			rest = ((rest + secondIncrement - 1) / secondIncrement) * secondIncrement;
		}
		return first + rest;
	}
}
