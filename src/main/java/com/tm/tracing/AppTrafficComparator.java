package com.tm.tracing;

import java.util.Comparator;

/**
 * Orders app traffic entries by the byte total of one traffic type, larger totals first.
 * The type values are those of {@link AppTraceTopTen}.
 */
public class AppTrafficComparator implements Comparator<AppTraffic_Entry> {

	public static final int WIFI_AND_MOBILE = 0;
	public static final int MOBILE = 1;
	public static final int WIFI = 2;

	private final int order;

	public AppTrafficComparator(int _order) {
		order = _order;
	}

	@Override
	public int compare(AppTraffic_Entry a, AppTraffic_Entry b) {
		return a.compareTo(b, order);
	}
}
