/*
 * Holds the data, call and SMS limits, saves them through LimitStore and checks them against
 * usage. Each evaluate method requests forty days of usage history. In the listener it passes,
 * every enabled limit first rolls its period forward if that period has ended, then sums usage
 * inside its window and updates its warning and limit-reached flags, notifying the task queue on
 * the first crossing. Any change to a flag or a period triggers a save of that list. The throttled
 * variants evaluate at most once per 30 seconds per kind, and the set methods replace a list,
 * clear its flags, save it and evaluate it at once.
 */
package com.tm.limit;

import com.tm.limit.CallLimit.CallDirection;
import com.tm.limit.Limit.Location2;
import com.tm.limit.Limit.Period;
import com.tm.limit.SmsLimit.SmsDirection;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.calls.billing.CallAggregator;
import com.tm.monitoring.calls.billing.CallAggregator.CallRecord;
import com.tm.monitoring.calls.billing.CallTotals;
import com.tm.monitoring.data.DailyUsageProvider;
import com.tm.monitoring.data.DailyUsageProvider.DayUsage;
import com.tm.monitoring.data.UsageCounters;
import com.tm.system.SystemInfo;
import com.tm.traffic2.TrafficRequestFactory;
import com.tm.traffic2.TrafficRequestFactory.TrafficHistoryEntry;
import com.tm.util.DateHelper;

import java.util.ArrayList;
import java.util.List;

public class LimitManager {
	/**
	 * These package-visible lists are read by the listeners when results arrive. The getters
	 * return these same lists; reload replaces them and the set methods refill them.
	 */
	List<DataLimit> dataLimits = new ArrayList<DataLimit>();
	List<SmsLimit> smsLimits = new ArrayList<SmsLimit>();
	List<CallLimit> callLimits = new ArrayList<CallLimit>();

	/**
	 * Time of the last evaluation for each kind; starting at 0 lets the first throttled call run.
	 */
	private long lastSmsCheck = 0;
	private long lastCallCheck = 0;
	private long lastDataCheck = 0;

	LimitStore storage = new LimitStore();

	public LimitManager() {
	}

	/**
	 * Replaces the in-memory lists with new lists parsed from preferences; the flags come back as
	 * they were stored.
	 */
	public void reload() {
		dataLimits = storage.loadDataLimits();
		callLimits = storage.loadCallLimits();
		smsLimits = storage.loadSmsLimits();
	}

	public void checkAll() {
		throttledDataCheck();
		throttledCallCheck();
		throttledSmsCheck();
	}

	public void throttledSmsCheck() {
		long elapsedTime = SystemInfo.getCurrentTimestamp();
		// Uses the absolute gap, so a clock moved back by more than 30 seconds also triggers a
		// check. The time is recorded once the request is issued, not when its results arrive.
		if (Math.abs(elapsedTime - lastSmsCheck) > 30000) {
			evaluateSmsLimits();
			lastSmsCheck = elapsedTime;
		}
	}

	public void evaluateSmsLimits() {
		if (!smsLimits.isEmpty()) {
			final DailyUsageProvider monitor = new DailyUsageProvider();
			DailyUsageProvider.UsageListener res = new DailyUsageProvider.UsageListener() {
				@Override
				public void onStart() {
				}

				@Override
				public void onComplete(List<DayUsage> result) {
					boolean saveData = false;

					// Reads the smsLimits field when the results arrive, not when the request was
					// made.
					for (SmsLimit limit : smsLimits) {
						if (limit != null
								&& limit.getPeriod() != Period.DISABLED) {
							// The period is rolled first, so usage is summed over the new window
							// and its flags start cleared.
							saveData |= resetPeriod(limit);

							// counter selection
							SmsDirection smsDir = limit.getDirection();
							Location2 loc = limit.getLocation();

							// Sums the daily records inside the limit's window, then picks sent,
							// received or both, then the counter for the limit's location.
							DayUsage day = monitor.sumInRange(result,
									limit.getStartTime(), limit.getEndTime());
							UsageCounters cnt = monitor.selectByDirection(day,
									smsDir);
							long usage = monitor.getCounterValue(cnt, loc);
							saveData |= updateWarningReached(limit, usage,
									limit.getLimit());
							saveData |= updateLimitReached(limit, usage,
									limit.getLimit());
						}
					}

					// Saves only when some flag or start time changed.
					if (saveData) {
						storage.saveSmsLimits(smsLimits);
					}
				}
			};

			long lDate = DateHelper.getEndOfDay(SystemInfo
					.getCurrentTimestamp());
			// 40 × 86,400,000 ms; the request spans the forty days that end at the end of today.
			final long fortyDaysInMillis = 3456000000L;
			long lDateStart = lDate - fortyDaysInMillis;
			monitor.requestDailyUsage(res, lDateStart, lDate);
		}
	}

	public void throttledCallCheck() {
		long elapsedTime = SystemInfo.getCurrentTimestamp();
		if (Math.abs(elapsedTime - lastCallCheck) > 30000) {
			evaluateCallLimits();
			lastCallCheck = elapsedTime;
		}
	}

	public void evaluateCallLimits() {

		if (!callLimits.isEmpty()) {
			final CallAggregator monitor = new CallAggregator();
			CallAggregator.CallListener res = new CallAggregator.CallListener() {
				@Override
				public void onStart() {
				}

				@Override
				public void onResult(List<CallRecord> result) {
					boolean needSave = false;
					for (CallLimit limit : callLimits) {
						if (limit != null
								&& limit.getPeriod() != Period.DISABLED) {
							needSave |= resetPeriod(limit);

							// counter selection
							CallDirection smsDir = limit.getDirection();
							Location2 loc = limit.getLocation();

							CallRecord day = monitor.aggregate(result,
									limit.getStartTime(), limit.getEndTime());
							CallTotals cnt = monitor.selectByDirection(day,
									smsDir);
							long usage = monitor.getCounterValue(cnt, loc);
							// Usage is divided by 60 with integer division before the comparison,
							// so a counter of 7,250 becomes 120 and reaches a limit of 120.
							needSave |= updateWarningReached(limit,
									usage / 60, limit.getLimit());
							needSave |= updateLimitReached(limit, usage / 60,
									limit.getLimit());
						}
					}

					if (needSave) {
						storage.saveCallLimits(callLimits);
					}
				}
			};

			long lDate = DateHelper.getEndOfDay(SystemInfo.getCurrentTimestamp());
			final long fortyDaysInMillis = 3456000000L;
			long lDateStart = lDate - fortyDaysInMillis;
			// The request takes the billing counter of the first call limit only; the list is not
			// empty here, so get(0) exists.
			monitor.requestCallRecords(res, lDateStart, lDate, callLimits.get(0).getCounter());
		}
	}

	public void throttledDataCheck() {
		long elapsedTime = SystemInfo.getCurrentTimestamp();
		if (Math.abs(elapsedTime - lastDataCheck) > 30000) {
			evaluateDataLimits();
			lastDataCheck = elapsedTime;
		}
	}

	public void evaluateDataLimits() {
		if (!dataLimits.isEmpty()) {
			final TrafficRequestFactory monitor = TrafficRequestFactory
					.getInstance();
			TrafficRequestFactory.HistoryListener res = new TrafficRequestFactory.HistoryListener() {

				@Override
				public void onStart() {

				}

				@Override
				public void onResult(List<TrafficHistoryEntry> result2) {
					boolean needSave = false;
					for (DataLimit limit : dataLimits) {
						if (limit != null
								&& limit.getPeriod() != Period.DISABLED) {
							needSave |= resetPeriod(limit);

							// counter selection
							DataLimit.Direction dir = limit.getDirection();
							DataLimit.Connection con = limit.getConnection();
							Location2 loc = limit.getLocation();

							// Sums the traffic inside the window, narrows it to the location, then
							// reads the bytes for the direction and connection.
							long usage = monitor
									.getTrafficBytes(
											monitor.selectPeriodTraffic(
													monitor.sumHistory(result2,
															limit.getStartTime(),
															limit.getEndTime()),
													loc), dir, con);

							needSave |= updateWarningReached(limit, usage,
									limit.getLimit());
							needSave |= updateLimitReached(limit, usage,
									limit.getLimit());
						}
					}

					if (needSave) {
						storage.saveDataLimits(dataLimits);
					}
				}
			};

			long lDate = DateHelper.getEndOfDay(SystemInfo.getCurrentTimestamp());
			final long fortyDaysInMillis = 3456000000L;
			long lDateStart = lDate - fortyDaysInMillis;
			monitor.createHistoryRequest(res, lDateStart, lDate);
		}
	}

	/**
	 * Moves a limit whose end time has passed into a new period that starts one millisecond after
	 * the old end, which setStartTime cuts back to that day's start. Only one period is advanced
	 * per call, so a limit several periods behind catches up over successive evaluations. Returns
	 * true when the stored state changed.
	 */
	boolean resetPeriod(Limit limit) {
		boolean needSave = false;

		long elapsedTime = SystemInfo.getCurrentTimestamp();
		long endTime = limit.getEndTime();
		if (elapsedTime >= limit.getEndTime()) {
			limit.setStartTime(endTime + 1);

			limit.limitReached = false;
			limit.warnReached = false;

			needSave = true;
		}
		return needSave;
	}

	boolean updateLimitReached(Limit limit, long usage, long threshold) {
		boolean needSave = false;
		// With a threshold of 100, a usage of 100 sets the flag and notifies once; later
		// evaluations at 100 do nothing more.
		if (!limit.limitReached && threshold > 0 && usage >= threshold) {
			notifyLimitReached(limit);
			limit.limitReached = true;
			needSave = true;
		} else if (limit.limitReached && threshold > 0 && usage > 0
				&& usage < threshold) {
			limit.limitReached = false;
			needSave = true;
		}

		return needSave;
	}

	boolean updateWarningReached(Limit limit, long usage, long threshold) {
		boolean needSave = false;
		if (!limit.warnReached && limit.getWarnPercent() > 0 && threshold > 0
				&& usage >= threshold * limit.getWarnPercent() / 100) {
			notifyWarning(limit);
			limit.warnReached = true;
			needSave = true;
		} else if (limit.warnReached && limit.getWarnPercent() > 0
				&& threshold > 0 && usage > 0
				&& usage < threshold * limit.getWarnPercent() / 100) {
			limit.warnReached = false;
			needSave = true;
		}
		return needSave;
	}

	// api
	public synchronized void setDataLimits(List<DataLimit> limits) {
		// Copies the argument first, so clearing the field cannot empty the argument when the
		// caller passes the list returned by getDataLimits.
		if (limits != null) limits = new ArrayList<DataLimit>(limits);
		dataLimits.clear();
		if (limits != null && !limits.isEmpty()) {
			// Clears the flags on the caller's limit objects, so the new set starts unnotified;
			// the objects themselves are shared, not copied.
			resetDataFlags(limits);
			dataLimits.addAll(limits);
			storage.saveDataLimits(dataLimits);
			evaluateDataLimits();
		} else {
			// A null or empty argument erases the stored data limits.
			storage.clearDataLimits();
		}
	}

	private void resetDataFlags(List<DataLimit> limits) {
		for (Limit limit : limits) {
			limit.warnReached = false;
			limit.limitReached = false;
		}
	}

	public synchronized void setCallLimits(List<CallLimit> limits) {
		if (limits != null) limits = new ArrayList<CallLimit>(limits);
		callLimits.clear();
		if (limits != null && !limits.isEmpty()) {
			resetCallFlags(limits);
			callLimits.addAll(limits);
			storage.saveCallLimits(callLimits);
			evaluateCallLimits();
		} else {
			storage.clearCallLimits();
		}
	}

	private void resetCallFlags(List<CallLimit> limits) {
		for (Limit limit : limits) {
			limit.warnReached = false;
			limit.limitReached = false;
		}
	}

	/**
	 * Works the same way as setDataLimits, for SMS limits.
	 */
	public synchronized void setSmsLimits(List<SmsLimit> limits) {
		if (limits != null) limits = new ArrayList<SmsLimit>(limits);
		smsLimits.clear();
		if (limits != null && !limits.isEmpty()) {
			resetSmsFlags(limits);
			smsLimits.addAll(limits);
			storage.saveSmsLimits(smsLimits);
			evaluateSmsLimits();
		} else {
			storage.clearSmsLimits();
		}
	}

	private void resetSmsFlags(List<SmsLimit> limits) {
		for (Limit limit : limits) {
			limit.warnReached = false;
			limit.limitReached = false;
		}
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<SmsLimit> getSmsLimits() {
		return smsLimits;
	}

	public List<CallLimit> getCallLimits() {
		return callLimits;
	}

	public List<DataLimit> getDataLimits() {
		return dataLimits;
	}

	private void notifyWarning(Limit limit) {
		// Both notifications go to the core task queue, which receives the Limit object itself.
		CoreMediator.getTaskQueue().onWarningReached(limit);
	}

	private void notifyLimitReached(Limit limit) {
		CoreMediator.getTaskQueue().onLimitReached(limit);
	}

}
