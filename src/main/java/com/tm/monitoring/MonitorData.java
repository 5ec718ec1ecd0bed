package com.tm.monitoring;

import com.tm.fragments.UsagePeriod;
import com.tm.limit.Limit;
import com.tm.traffic2.TotalTraffic;
import com.tm.traffic2.TrafficCounters;
import com.tm.util.DateHelper;
import com.tm.util.dataplan.DataPlanManager;

import java.util.Calendar;
import java.util.HashMap;

/**
 * The daily usage history of the middle generation's statistics screen. Periods are numbered:
 * 0 month, 1 week, 3 a number of days (the current period of the active plan, else of the mobile
 * data plan), 2 today; the previous ones 5, 6, 8 (the plan's previous period) and 7 yesterday. Each map holds a day's start with
 * its two values: outgoing and incoming (mobile and Wi-Fi bytes for data, seconds for calls,
 * counts for text messages). The counters keep no roaming share, so the roaming flag does not
 * change them.
 */
public final class MonitorData {

	private static final long DAY = 24L * 3600L * 1000L;

	private MonitorData() {
	}

	/**
	 * @return the first and the last millisecond of the period
	 */
	public static long[] getRange(int period) {
		if (period == 2 || period == 7) {
			final UsagePeriod.Period day = period == 2 ? UsagePeriod.Period.TODAY : UsagePeriod.Period.YESTERDAY;
			return new long[] { day.getStart(), day.getEnd() };
		}
		Limit plan = DataPlanManager.getInstance().getActivePlan();
		if (plan == null) {
			plan = DataPlanManager.getInstance().getMobileDataPlan();
		}
		final long start = plan.getStartTime();
		final long end = plan.getEndTime();
		if (period < 5) {
			return new long[] { start, end };
		}
		if (plan.getPeriod() == Limit.Period.MONTH) {
			final Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(start);
			cal.add(Calendar.MONTH, -1);
			return new long[] { cal.getTimeInMillis(), start - 1 };
		}
		return new long[] { start - (end - start + 1), start - 1 };
	}

	public static HashMap<Long, long[]> getDataHistory(int period, boolean roaming) {
		final HashMap<Long, long[]> history = new HashMap<>();
		final CoreMediator core = CoreMediator.getInstance();
		final TotalTraffic total = core != null ? core.getNetworkState() : null;
		if (total == null) {
			return history;
		}
		// the traffic counters are read in first, as the apps screen does (Monitor.update)
		core.flush();
		total.recordToday();
		final long[] range = getRange(period);
		for (long day = DateHelper.getStartOfDay(range[0]); day <= range[1]; day = nextDay(day)) {
			final TrafficCounters counters = total.getTraffic(day, nextDay(day) - 1);
			// the core's daily totals keep mobile bytes in rx, Wi-Fi bytes in tx (TrafficRule.getTotalsFor)
			history.put(day, new long[] { counters.getRx(), counters.getTx() });
		}
		return history;
	}

	public static long nextDay(long day) {
		final Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(day);
		cal.add(Calendar.DAY_OF_MONTH, 1);
		return cal.getTimeInMillis();
	}

	public static HashMap<Long, long[]> getCallHistory(int period, boolean roaming) {
		return history(CoreMediator.getInstance() != null ? CoreMediator.getInstance().getNeighborCells() : null,
				period, true);
	}

	public static HashMap<Long, long[]> getSmsHistory(int period, boolean roaming) {
		return history(CoreMediator.getInstance() != null ? CoreMediator.getInstance().getCellsInfo() : null,
				period, false);
	}

	/**
	 * Sums the records per day and direction (0 outgoing, 1 incoming): call seconds or counts.
	 */
	private static HashMap<Long, long[]> history(CdrData[] records, int period, boolean seconds) {
		final HashMap<Long, long[]> history = new HashMap<>();
		final long[] range = getRange(period);
		if (records == null) {
			return history;
		}
		for (CdrData record : records) {
			if (record.timestamp < range[0] || record.timestamp > range[1] || record.direction > 1) {
				continue;
			}
			final long day = DateHelper.getStartOfDay(record.timestamp);
			long[] values = history.get(day);
			if (values == null) {
				values = new long[2];
				history.put(day, values);
			}
			values[record.direction] += seconds ? record.value : 1;
		}
		return history;
	}
}
