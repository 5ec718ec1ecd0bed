/*
 * Keeps a running sum and sample count; the average is their mean, or NaN before any sample is
 * added.
 */
package com.tm.util;

public class RunningAverage {
	private double sum = 0.0;
	private int count = 0;

	public void addSample(double n) {
		sum += n;
		++count;
	}

	public double average() {
		return count > 0 ? sum / (count * 1.0) : Double.NaN;
	}

	@Override
	public String toString() {
		return "Average{" +
				"sum=" + sum +
				", count=" + count +
				", avg=" + average() +
				'}';
	}
}
