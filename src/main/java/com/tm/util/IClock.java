package com.tm.util;

/** The time source of the traffic counters, so that a test or replay can set the time. */
public interface IClock {
	long currentTimeMillis();

	/** Milliseconds since boot. */
	long elapsedRealtime();
}
