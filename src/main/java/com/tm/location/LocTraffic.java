package com.tm.location;

import com.tm.tracing.Traffic_Entry;
import com.tm.util.DataHelper;
import com.tm.util.DateHelper;
import com.tm.util.IClock;

import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

/**
 * The traffic of one kind of place (home, work, out, roaming) per day, keyed by day of year as the
 * TotalTraffic table stores it, with its period totals.
 */
class LocTraffic {

	final TreeMap<Integer, Traffic_Entry> mTrace = new TreeMap<Integer, Traffic_Entry>();
	private TreeMap<Integer, Traffic_Entry> copyForDB;

	private static int dayKey(final long ts) {
		final Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(ts);
		return cal.get(Calendar.DAY_OF_YEAR);
	}

	synchronized void addTraffic(final long _timestamp, final Traffic_Entry _traffic) {
		final int key = dayKey(_timestamp);
		Traffic_Entry entry = mTrace.get(key);
		if (entry == null) {
			entry = new Traffic_Entry();
			mTrace.put(key, entry);
		}
		entry.addDelta(_traffic);
	}

	synchronized void clear() {
		mTrace.clear();
	}

	synchronized boolean hasEntry() {
		return !mTrace.isEmpty();
	}

	/** Sum of the days from the day of {@code from} up to today. */
	private synchronized Traffic_Entry sumFrom(final long from, final IClock clock) {
		final Traffic_Entry result = new Traffic_Entry();
		final Calendar day = Calendar.getInstance();
		day.setTimeInMillis(from);
		final int today = dayKey(clock.currentTimeMillis());
		for (int i = 0; i < 366; ++i) {
			final Traffic_Entry entry = mTrace.get(day.get(Calendar.DAY_OF_YEAR));
			if (entry != null) result.addDelta(entry);
			if (day.get(Calendar.DAY_OF_YEAR) == today) break;
			day.add(Calendar.DATE, 1);
		}
		return result;
	}

	Traffic_Entry getTotal_currentMonth(final int _startday, final IClock clock) {
		return sumFrom(DateHelper.getMonthStart(clock, _startday), clock);
	}

	Traffic_Entry getTotal_currentWeek(final int _startday, final IClock clock) {
		return sumFrom(DateHelper.getWeekStart(clock, _startday), clock);
	}

	Traffic_Entry getTotal_Today(final IClock clock) {
		return sumFrom(clock.currentTimeMillis(), clock);
	}

	synchronized Traffic_Entry getTotal() {
		final Traffic_Entry result = new Traffic_Entry();
		for (final Traffic_Entry entry : mTrace.values()) result.addDelta(entry);
		return result;
	}

	synchronized void createCopyforDB(final IClock clock) {
		copyForDB = new TreeMap<Integer, Traffic_Entry>();
		for (final Map.Entry<Integer, Traffic_Entry> e : mTrace.entrySet()) {
			final Traffic_Entry entry = new Traffic_Entry();
			entry.copy(e.getValue());
			copyForDB.put(e.getKey(), entry);
		}
	}

	synchronized void clearCopyforDB() {
		copyForDB = null;
	}

	void store_db(final DataHelper dataHelper, final int type) {
		final TreeMap<Integer, Traffic_Entry> copy;
		synchronized (this) {
			copy = copyForDB;
			copyForDB = null;
		}
		if (copy != null) dataHelper.saveLocationTraffic(copy, type);
	}
}
