package com.tm.speedtest;

/**
 * Begin and end times (ms) of the requests of one transfer of the oldest speed test, with the
 * bytes it moved.
 */
public class STSample {
	final long[] begins;
	final long[] ends;
	int count;
	long bytes;

	public STSample(int capacity) {
		begins = new long[capacity];
		ends = new long[capacity];
	}
}
