package com.tm.monitoring;

import com.tm.appusage.PeriodType;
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
	 * the core's daily totals keep them (mobile in rx, Wi-Fi in tx); the totals have no roaming
	 * share, so the roaming flag does not change them.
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
		return new long[] { counters.getTx(), counters.getRx() };
	}

	/**
	 * The Wi-Fi [0] and mobile [1] bytes of a period as {@link MonitorData} numbers it.
	 */
	public static long[] getDataUsage(int period, boolean roaming) {
		final long[] usage = new long[2];
		for (long[] day : MonitorData.getDataHistory(period, roaming).values()) {
			usage[0] += day[1];
			usage[1] += day[0];
		}
		return usage;
	}

	/**
	 * The calls of a period: outgoing count [0] and seconds [1], all calls [2], incoming count [3]
	 * and seconds [4].
	 */
	public static int[] getCallUsage(int period, boolean roaming) {
		final int[] usage = new int[5];
		final long[] range = MonitorData.getRange(period);
		final CoreMediator core = CoreMediator.getInstance();
		final CdrData[] calls = core != null ? core.getNeighborCells() : null;
		for (int i = 0; calls != null && i < calls.length; i++) {
			final CdrData call = calls[i];
			if (call.timestamp >= range[0] && call.timestamp <= range[1] && call.direction <= 1) {
				usage[call.direction * 3]++;
				usage[call.direction * 3 + 1] += call.value;
				usage[2]++;
			}
		}
		return usage;
	}

	/**
	 * The sent [0] and received [1] text messages of a period.
	 */
	public static int[] getSmsUsage(int period, boolean roaming) {
		final int[] usage = new int[2];
		for (long[] day : MonitorData.getSmsHistory(period, roaming).values()) {
			usage[0] += (int) day[0];
			usage[1] += (int) day[1];
		}
		return usage;
	}
}
