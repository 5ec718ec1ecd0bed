package com.tm.tracing;

import java.util.Comparator;

/**
 * Orders trace entries by their counted received (RX) or sent (TX) bytes, smallest first, so that
 * cleansing keeps the small entries and scales the large ones.
 */
public class AppTraceEntryComperator implements Comparator<AppTraceEntry> {

	public static final int RX = 0;
	public static final int TX = 1;

	private final int direction;

	public AppTraceEntryComperator(int _direction) {
		direction = _direction;
	}

	@Override
	public int compare(AppTraceEntry a, AppTraceEntry b) {
		return direction == RX ? Long.compare(a.getDeltaRxBytes(), b.getDeltaRxBytes())
				: Long.compare(a.getDeltaTxBytes(), b.getDeltaTxBytes());
	}
}
