package com.tm.util;

/** The system clock. */
public class Clock implements IClock {
	@Override
	public long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	@Override
	public long elapsedRealtime() {
		return android.os.SystemClock.elapsedRealtime();
	}

	/** Milliseconds since boot, as elapsedRealtime. */
	public long now() {
		return elapsedRealtime();
	}
}
