package com.tm.tracing;

import java.util.Comparator;

/** Orders app summaries as the sort preference says (its index in evnedex_config_sorting). */
public class AppTraceSummaryComparator implements Comparator<AppTraceSummary> {

	public static final int MOBILE = 0;
	public static final int WIFI = 1;
	public static final int WIFI_AND_MOBILE = 2;
	public static final int ALPHABETIC = 3;

	private final int order;

	public AppTraceSummaryComparator(final int _order) {
		order = _order;
	}

	@Override
	public int compare(final AppTraceSummary a, final AppTraceSummary b) {
		return a.compareTo(b, order);
	}
}
