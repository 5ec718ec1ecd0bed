package com.tm.monitoring;

import com.tm.j.PeriodType;
import com.tm.traffic2.TotalTraffic;
import com.tm.traffic2.TrafficCounters;

/**
 * The middle generation's totals of the core's counters.
 */
public final class SmsCounter {

	private SmsCounter() {
	}

	/**
	 * The Wi-Fi [0] and mobile [1] bytes of the usage period (2 today, else the plan's period), as
	 * the core's daily totals keep them; the totals have no roaming share, so the roaming flag
	 * does not change them.
	 */
	public static long[] getTrafficTotals(int period, boolean roaming) {
		final CoreMediator core = CoreMediator.getInstance();
		final TotalTraffic total = core != null ? core.getNetworkState() : null;
		if (total == null) {
			return new long[2];
		}
		total.recordToday();
		final PeriodType range = PeriodType.of(period);
		final TrafficCounters counters = total.getTraffic(range.getStart(), range.getEnd());
		return new long[] { counters.rxBackground + counters.txBackground,
				counters.rxForeground + counters.txForeground };
	}
}
