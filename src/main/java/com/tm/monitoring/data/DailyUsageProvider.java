/*
 * Builds per-day SMS usage from the CDR records that CoreMediator.getCellsInfo returns, then hands
 * the day list to a listener. requestDailyUsage starts a DailyUsageTask on the AsyncTask thread
 * pool. The listener gets onStart before the work and onComplete with the list afterwards, both on
 * the main thread as AsyncTask defines. Each DayUsage holds received and sent UsageCounters.
 * getCounterValue, selectByDirection and sumInRange then let callers pick a direction, sum days
 * over a range and read one location's value.
 */
package com.tm.monitoring.data;

import android.os.AsyncTask;

import com.tm.limit.Limit;
import com.tm.limit.SmsLimit;
import com.tm.monitoring.CdrData;
import com.tm.monitoring.CoreMediator;
import com.tm.util.AsyncTaskRequest;
import com.tm.util.DateHelper;
import com.ixvoza.netperform.data.DataRequest;

import java.util.ArrayList;
import java.util.List;

public class DailyUsageProvider {

	private static class DailyUsageTask extends AsyncTask<Object, String, List<DayUsage>> {

		private UsageListener listener;
		private long startTime;
		private long endTime;

		DailyUsageTask(UsageListener listener, long startTime, long endTime) {
			this.listener = listener;
			this.startTime = startTime;
			this.endTime = endTime;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (listener != null)
				listener.onStart();
		}

		@Override
		protected List<DayUsage> doInBackground(Object... params) {

			List<DayUsage> usage = new ArrayList<DayUsage>();

			// One entry per day in the requested range
			for (long i = DateHelper.getStartOfDay(startTime); i < endTime; i += 86400000L) {
				DayUsage d = new DayUsage();
				d.firstTime = DateHelper.getStartOfDay(i);
				usage.add(d);
			}

			CoreMediator core = CoreMediator.getInstance();

			if (core != null) {
				CdrData[] data = core.getCellsInfo();
				if (data != null && data.length > 0) {
					for (CdrData ev : data) {
						// Both bounds are inclusive here, unlike the day loop above.
						if (ev.timestamp >= startTime && ev.timestamp <= endTime) {
							addEvent(usage, ev);
						}
					}
				}
			}

			return usage;
		}

		/**
		 * An event whose day matches no entry gets a new DayUsage appended at the end, so the list
		 * stays in day order only while every event finds a prefilled entry.
		 */
		private static void addEvent(List<DayUsage> list, CdrData ev) {
			if (!list.isEmpty()) {
				DayUsage d = findDay(list, ev.timestamp);
				if (d != null) {
					applyEvent(ev, d);
				} else {
					addNewDay(list, ev);
				}
			} else {
				addNewDay(list, ev);
			}
		}

		private static DayUsage findDay(List<DayUsage> list, long stamp) {
			long startOfDay = DateHelper.getStartOfDay(stamp);
			for (DayUsage d : list) {
				if (d.firstTime == startOfDay)
					return d;
			}
			return null;
		}

		private static void addNewDay(List<DayUsage> list, CdrData ev) {
			DayUsage d = new DayUsage();
			d.firstTime = DateHelper.getStartOfDay(ev.timestamp);
			applyEvent(ev, d);
			list.add(d);
		}

		// Direction 1 is received; types: 3 SMS, 14 home, 15 work, 16 roaming
		private static void applyEvent(CdrData ev, DayUsage day) {
			// Any direction other than 1 counts as sent. Type 3 raises only total, while each
			// location type raises its subtotal and total, so total covers all four types; other
			// types are ignored.
			UsageCounters c = (ev.direction == 1) ? day.received : day.sent;
			switch (ev.type) {
				case 3:
					c.total += ev.getValue();
					break;
				case 14:
					c.home += ev.getValue();
					c.total += ev.getValue();
					break;
				case 15:
					c.work += ev.getValue();
					c.total += ev.getValue();
					break;
				case 16:
					c.roaming += ev.getValue();
					c.total += ev.getValue();
					break;
			}

		}

		@Override
		protected void onPostExecute(List<DayUsage> result) {
			super.onPostExecute(result);
			if (listener != null)
				listener.onComplete(result);
		}

	}

	public static interface UsageListener {
		public void onStart();

		public void onComplete(List<DayUsage> usage);
	}

	public static class DayUsage {
		long firstTime = 0;
		UsageCounters received = new UsageCounters();
		UsageCounters sent = new UsageCounters();
		long lastTime = 0;

		long dayCount = 1;

		public UsageCounters getReceived() {
			return received;
		}

		public UsageCounters getSent() {
			return sent;
		}

		public long getFirstTime() {
			return firstTime;
		}

		/**
		 * sumInRange calls this on a fresh DayUsage: the first merged day sets firstTime, and
		 * lastTime ends as the firstTime of the last day merged in list order.
		 */
		public void merge(DayUsage smsDayUsage) {
			if (this.firstTime == 0)
				this.firstTime = smsDayUsage.firstTime;
			received.add(smsDayUsage.received);
			sent.add(smsDayUsage.sent);
			lastTime = smsDayUsage.firstTime;
			dayCount++;
		}

	}

	/**
	 * Each call starts a separate task; the returned AsyncTaskRequest wraps it for the caller.
	 */
	public synchronized DataRequest requestDailyUsage(UsageListener listener, long startTime, long endTime) {
		DailyUsageTask task = new DailyUsageTask(listener, startTime, endTime);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return new AsyncTaskRequest(task);
	}

	/**
	 * NON_ROAMING is computed as total minus roaming, and any unlisted location falls back to
	 * total.
	 */
	public long getCounterValue(UsageCounters counter, Limit.Location2 location) {
		switch (location) {
			case TOTAL:
				return counter.getTotal();
			case NON_ROAMING:
				return counter.getNonRoaming();
			case ROAMING:
				return counter.getRoaming();
			case HOME:
				return counter.getHome();
			case WORK:
				return counter.getWork();
			default:
				return counter.getTotal();
		}

	}

	/**
	 * RECEIVED and SENT return the day's own counters, so changing them changes the day; any other
	 * value, null included, gives a new counter holding sent plus received.
	 */
	public UsageCounters selectByDirection(DayUsage usage, SmsLimit.SmsDirection dir) {
		UsageCounters received = usage.received;
		UsageCounters sent = usage.sent;
		UsageCounters res;
		if (dir == SmsLimit.SmsDirection.RECEIVED) {
			res = received;
		} else if (dir == SmsLimit.SmsDirection.SENT) {
			res = sent;
		} else {
			res = new UsageCounters();
			res.add(sent);
			res.add(received);
		}
		return res;
	}

	/**
	 * A day is kept when its firstTime lies within start and next, both inclusive; a null list
	 * yields an empty DayUsage with firstTime 0.
	 */
	public DayUsage sumInRange(List<DayUsage> usage, long start, long next) {
		DayUsage result = new DayUsage();

		if (usage != null) {
			for (DayUsage u : usage) {
				if (u.firstTime >= start && u.firstTime <= next)
					result.merge(u);
			}
		}
		return result;
	}

}
