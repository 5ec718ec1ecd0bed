package com.tm.monitoring.calls.billing;

/**
 * Call durations of one direction in seconds, split by location.
 */
public class CallTotals {
	long total = 0;
	long roaming = 0;
	long home = 0;
	long work = 0;
	int count = 0;

	public long getTotal() {
		return total;
	}

	public long getRoaming() {
		return roaming;
	}

	public long getNonRoaming() {
		return total - roaming;
	}

	public long getHome() {
		return home;
	}

	public long getWork() {
		return work;
	}

	/**
	 * Number of calls.
	 */
	public int getCount() {
		return count;
	}

	public void add(CallTotals totals) {
		total += totals.total;
		roaming += totals.roaming;
		home += totals.home;
		work += totals.work;
		count += totals.count;
	}
}
