package com.tm.monitoring.calls.billing;

import android.os.AsyncTask;

import com.tm.limit.CallLimit;
import com.tm.limit.Limit;
import com.tm.monitoring.CdrData;
import com.tm.monitoring.CoreMediator;
import com.tm.util.AsyncTaskRequest;
import com.tm.util.DateHelper;
import com.ixvoza.netperform.data.DataRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Sums the stored call records per day, billed with the increments of a voice plan.
 */
public class CallAggregator {

	/**
	 * Builds one record per day off the main thread; AsyncTask calls the listener on the main
	 * thread.
	 */
	private static class CallRecordTask extends AsyncTask<Object, String, List<CallRecord>> {

		private final CallListener listener;
		private final long startTime;
		private final long endTime;
		private final CallBilling billing;

		CallRecordTask(CallListener listener, long startTime, long endTime, CallBilling billing) {
			this.listener = listener;
			this.startTime = startTime;
			this.endTime = endTime;
			this.billing = billing != null ? billing : new CallBilling();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (listener != null)
				listener.onStart();
		}

		@Override
		protected List<CallRecord> doInBackground(Object... params) {
			List<CallRecord> records = new ArrayList<>();

			// One entry per day in the requested range
			for (long i = DateHelper.getStartOfDay(startTime); i < endTime; i += 86400000L) {
				records.add(new CallRecord(DateHelper.getStartOfDay(i)));
			}

			CoreMediator core = CoreMediator.getInstance();
			if (core != null) {
				CdrData[] data = core.getNeighborCells();
				if (data != null) {
					for (CdrData ev : data) {
						// Both ends are inclusive.
						if (ev.timestamp >= startTime && ev.timestamp <= endTime) {
							addEvent(records, ev, billing);
						}
					}
				}
			}
			return records;
		}

		@Override
		protected void onPostExecute(List<CallRecord> result) {
			super.onPostExecute(result);
			if (listener != null)
				listener.onResult(result);
		}
	}

	public interface CallListener {
		void onStart();

		void onResult(List<CallRecord> records);
	}

	/**
	 * Incoming and outgoing call durations of one day, or of a range of days.
	 */
	public static class CallRecord {
		long start;
		long end;
		final CallTotals incoming = new CallTotals();
		final CallTotals outgoing = new CallTotals();

		CallRecord(long start) {
			this.start = start;
			this.end = start;
		}

		public long getStart() {
			return start;
		}

		public long getEnd() {
			return end;
		}

		public CallTotals getIncoming() {
			return incoming;
		}

		public CallTotals getOutgoing() {
			return outgoing;
		}

		void merge(CallRecord record) {
			if (start == 0 || record.start < start)
				start = record.start;
			end = Math.max(end, record.start);
			incoming.add(record.incoming);
			outgoing.add(record.outgoing);
		}
	}

	/**
	 * Direction 1 is incoming; duration types: 1 spent out, 6 home, 9 work, 12 roaming; call count
	 * types: 0 spent out, 5 home, 8 work, 11 roaming.
	 */
	private static void addEvent(List<CallRecord> records, CdrData ev, CallBilling billing) {
		long day = DateHelper.getStartOfDay(ev.timestamp);
		CallRecord record = null;
		for (CallRecord r : records) {
			if (r.start == day) {
				record = r;
				break;
			}
		}
		if (record == null) {
			record = new CallRecord(day);
			records.add(record);
		}
		CallTotals totals = ev.direction == 1 ? record.incoming : record.outgoing;
		switch (ev.type) {
			case 0:
			case 5:
			case 8:
			case 11:
				totals.count += ev.value;
				break;
			case 1:
				totals.total += billing.bill(ev.value);
				break;
			case 6:
				totals.home += billing.bill(ev.value);
				totals.total += billing.bill(ev.value);
				break;
			case 9:
				totals.work += billing.bill(ev.value);
				totals.total += billing.bill(ev.value);
				break;
			case 12:
				totals.roaming += billing.bill(ev.value);
				totals.total += billing.bill(ev.value);
				break;
		}
	}

	public synchronized DataRequest requestCallRecords(CallListener listener, long startTime, long endTime, CallBilling billing) {
		CallRecordTask task = new CallRecordTask(listener, startTime, endTime, billing);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return new AsyncTaskRequest(task);
	}

	/**
	 * Sums the records whose day lies in the range; both bounds are inclusive.
	 */
	public CallRecord aggregate(List<CallRecord> records, long start, long end) {
		CallRecord result = new CallRecord(0);
		if (records != null) {
			for (CallRecord r : records) {
				if (r.start >= start && r.start <= end)
					result.merge(r);
			}
		}
		return result;
	}

	public CallTotals selectByDirection(CallRecord record, CallLimit.CallDirection direction) {
		if (direction == CallLimit.CallDirection.MT) {
			return record.incoming;
		} else if (direction == CallLimit.CallDirection.MO) {
			return record.outgoing;
		}
		CallTotals sum = new CallTotals();
		sum.add(record.incoming);
		sum.add(record.outgoing);
		return sum;
	}

	/**
	 * Any location not listed falls back to the total.
	 */
	public long getCounterValue(CallTotals totals, Limit.Location2 location) {
		switch (location) {
			case NON_ROAMING:
				return totals.getNonRoaming();
			case ROAMING:
				return totals.getRoaming();
			case HOME:
				return totals.getHome();
			case WORK:
				return totals.getWork();
			default:
				return totals.getTotal();
		}
	}
}
