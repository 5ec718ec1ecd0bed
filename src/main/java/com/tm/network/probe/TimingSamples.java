/*
 * Holds two parallel arrays of long samples with a fixed capacity, plus a count of used entries.
 * The getters return the arrays themselves, so callers fill them in place and then set the count.
 */
package com.tm.network.probe;

public final class TimingSamples {

	private long[] primaryValues;
	private long[] secondaryValues;
	private int count;

	public TimingSamples(int capacity) {
		primaryValues = new long[capacity];
		secondaryValues = new long[capacity];
	}

	public long[] getPrimaryValues() {
		return primaryValues;
	}

	public long[] getSecondaryValues() {
		return secondaryValues;
	}

	public int getCount() {
		return count;
	}

	public TimingSamples setCount(int count) {
		this.count = count;
		return this;
	}
}
