package com.tm.tracing;

import android.content.SharedPreferences;

import com.tm.prefs.local.LocalPreferences;
import com.tm.util.Clock;
import com.tm.util.DataHelper;
import com.tm.util.DateHelper;
import com.tm.util.IClock;
import com.tm.util.IDBSerialization;
import com.tm.util.LOG;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class TotalTraffic implements SharedPreferences.OnSharedPreferenceChangeListener,
		IDBSerialization {
	private static final String TAG = "RO.TotalTraffic";

	private final Trace mTrace;
	/**
	 * this is what we use to pass the TraceEntry to the outside: <Day,
	 * TraceEntry>
	 */
	TreeMap<Integer, Traffic_Entry> mTotalTrace = new TreeMap<Integer, Traffic_Entry>();
	/**
	 * regular deep copy. needed to store info in DB
	 */
	private TreeMap<Integer, Traffic_Entry> copyForDB = null;

	private static SharedPreferences mSharedPrefs;
	/** keep DAY entries back in time. */
	private static final int BACK_LOG_SIZE_DAY = 60;
	/** keep DAY entries forward in time (future). */
	private static final int FUTURE_LOG_SIZE_DAY = 30;

	private static IClock clock = new Clock();
	/**
	 * This Calendar is shared by every method. Each method resets it before use, so calls must not
	 * interleave and a helper that uses it moves it.
	 */
	private final Calendar temp_time = new GregorianCalendar();

	private int mStartDay = 1;
	private int mStartWeek = 1;
	private int mStartDayCustom = 1;
	private int mNumberOfDays = 1;

	TotalTraffic(Trace _trace, IClock _clock,
			SharedPreferences _preferences) {
		this.mTrace = _trace;
		// clock and mSharedPrefs are static, so this replaces them for every instance. The custom
		// start and day count keep their default of 1 here.
		TotalTraffic.clock = _clock;
		mSharedPrefs = _preferences;
		mStartDay = mSharedPrefs.getInt("PREF_STARTDAY_MONTH", 1);
		// Adding Calendar.SUNDAY (1) maps a stored 0 to Sunday, matching Calendar.DAY_OF_WEEK
		// numbering.
		mStartWeek = mSharedPrefs.getInt("PREF_STARTDAY_WEEK", 1)
				+ Calendar.SUNDAY;
	}

	/**
	 * constructor.
	 * 
	 * @param _trace
	 */
	public TotalTraffic(Trace _trace) {
		this.mTrace = _trace;
		mSharedPrefs = LocalPreferences.getSharedPreferences();
		mStartDay = mSharedPrefs.getInt("PREF_STARTDAY_MONTH", 1);
		mStartWeek = mSharedPrefs.getInt("PREF_STARTDAY_WEEK", 1)
				+ Calendar.SUNDAY;
		mStartDayCustom = mSharedPrefs.getInt("PREF_STARTDAY_CUSTOM", 1);
		mNumberOfDays = mSharedPrefs.getInt("PREF_NUMBERDAY_CUSTOM", 1);
	}

	/**
	 * Get the app traces for TOTALS.
	 * 
	 * @return app trace summary for totals
	 */
	private AppTraceSummary getTotalTraffic() {
		// Returns null if no summary has UID 1.
		final List<AppTraceSummary> list = mTrace.getAppTracesSummaries();
		AppTraceSummary totaltraffic = null;
		for (final AppTraceSummary entry : list) {
			// UID 1 holds the totals
			if (entry.getUID() == 1) {
				totaltraffic = entry;
				break;
			}
		}
		return totaltraffic;
	}

	/**
	 * update entry for current day and entry for last day. we overwrite the
	 * entry as it might get updated during the day.
	 */
	public void update() {
		// Yesterday is written again as well, so its stored value is replaced by the total read
		// after it ended.
		Traffic_Entry entry;
		// set entry for today
		temp_time.setTimeInMillis(clock.currentTimeMillis());
		entry = mTrace.getTotal(temp_time);
		addEntry(temp_time.get(Calendar.DAY_OF_YEAR), entry.mobileRxBytes,
				entry.mobileTxBytes, entry.wifiRxBytes, entry.wifiTxBytes);

		// set entry for yesterday
		temp_time.setTimeInMillis(clock.currentTimeMillis());
		temp_time.add(Calendar.DAY_OF_YEAR, -1);
		entry = mTrace.getTotal(temp_time);
		addEntry(temp_time.get(Calendar.DAY_OF_YEAR), entry.mobileRxBytes,
				entry.mobileTxBytes, entry.wifiRxBytes, entry.wifiTxBytes);
	}

	/**
	 * returns the set of day keys for the current month
	 * 
	 * @param _startday
	 *            as defined by user
	 * @return set of keys
	 */
	@SuppressWarnings("boxing")
	private Set<Integer> currentMonth(final int _startday) {
		Set<Integer> keys;
		int startkey = 0;
		int stopkey = 0;

		// calculates which month is to be used
		temp_time.setTimeInMillis(clock.currentTimeMillis());
		int current_day = temp_time.get(Calendar.DAY_OF_MONTH);
		stopkey = temp_time.get(Calendar.DAY_OF_YEAR);

		// in case we want stats from prev month this is now necessary
		if (current_day < _startday) {
			int month = temp_time.get(Calendar.MONTH);
			if (month == Calendar.JANUARY) {
				temp_time.set(Calendar.MONTH, Calendar.DECEMBER);
				temp_time.set(Calendar.YEAR, temp_time.get(Calendar.YEAR) - 1);
			} else {
				temp_time.set(Calendar.MONTH, temp_time.get(Calendar.MONTH) - 1);
			}
		}
		temp_time.set(Calendar.DAY_OF_MONTH, _startday);
		startkey = temp_time.get(Calendar.DAY_OF_YEAR);

		// startkey > stopkey when the period wraps around the end of the year
		if (startkey <= stopkey) {
			keys = mTotalTrace.subMap(startkey, stopkey + 1).keySet();
		} else {
			keys = new HashSet<Integer>();
			keys.addAll(mTotalTrace.headMap(stopkey + 1).keySet());
			keys.addAll(mTotalTrace.tailMap(startkey).keySet());
		}
		return keys;
	}

	/**
	 * returns the set of day keys for the last month
	 * 
	 * @param _startday
	 *            as defined by user
	 * @return set of keys
	 */
	@SuppressWarnings("boxing")
	private Set<Integer> lastMonth(final int _startday) {
		Set<Integer> keys;
		int startkey = 0;
		int stopkey = 0;

		// calculates which month is to be used
		temp_time.setTimeInMillis(clock.currentTimeMillis());
		temp_time.add(Calendar.MONTH, -1); // will reduce year by 1 as needed
		// If the same day one month back is still before the start day, the period began a further
		// month back.
		if (temp_time.get(Calendar.DAY_OF_MONTH) < _startday) {
			int month = temp_time.get(Calendar.MONTH);
			if (month == Calendar.JANUARY) {
				temp_time.set(Calendar.MONTH, Calendar.DECEMBER);
				temp_time.set(Calendar.YEAR, temp_time.get(Calendar.YEAR) - 1);
			} else {
				temp_time.set(Calendar.MONTH, temp_time.get(Calendar.MONTH) - 1);
			}
		}
		temp_time.set(Calendar.DAY_OF_MONTH, _startday);
		// Keys are day-of-year values (1 to 366) without the year, so the same key is reused each
		// year. cleanup() keeps the map to about 90 days so that keys from different years do not
		// mix.
		startkey = temp_time.get(Calendar.DAY_OF_YEAR);
		// The period spans the length of the month it starts in. For example, from Feb 15 in a
		// non-leap year, 28 - 1 = 27 days later gives Mar 14.
		int days = temp_time.getActualMaximum(Calendar.DAY_OF_MONTH) - 1;
		temp_time.add(Calendar.DAY_OF_YEAR, days);
		stopkey = temp_time.get(Calendar.DAY_OF_YEAR);

		// For cases where the month starts in December and goes into
		// January, startkey > stopkey and the keys are taken from both ends
		// of the map
		if (startkey <= stopkey) {
			keys = mTotalTrace.subMap(startkey, stopkey + 1).keySet();
		} else {
			keys = new HashSet<Integer>();
			keys.addAll(mTotalTrace.headMap(stopkey + 1).keySet());
			keys.addAll(mTotalTrace.tailMap(startkey).keySet());
		}
		return keys;
	}

	/**
	 * total for the current month
	 * 
	 * @return traffic entry with totals.
	 */
	@SuppressWarnings("boxing")
	public Traffic_Entry getTotal_currentMonth() {
		Set<Integer> keyset;
		Traffic_Entry result = new Traffic_Entry();

		keyset = currentMonth(mStartDay);
		// Keys come from mTotalTrace itself, so each get returns an entry.
		for (final Integer key : keyset) {
			result.addDelta(mTotalTrace.get(key));
		}
		return result;
	}

	/**
	 * total for the last month
	 * 
	 * @return traffic entry with totals.
	 */
	@SuppressWarnings("boxing")
	public Traffic_Entry getTotal_lastMonth() {
		Set<Integer> keyset;
		Traffic_Entry result = new Traffic_Entry();

		keyset = lastMonth(mStartDay);
		for (final Integer key : keyset) {
			result.addDelta(mTotalTrace.get(key));
		}
		return result;
	}

	/**
	 * total for the Custom days
	 * 
	 * @return traffic entry with totals.
	 */
	@SuppressWarnings("boxing")
	public Traffic_Entry getTotal_custom() {
		Set<Integer> keyset;
		Traffic_Entry result = new Traffic_Entry();

		keyset = currentCustomPeriod(mStartDayCustom);
		// Null means the custom period just ended, so an all-zero total is returned.
		if (keyset != null) {
			for (final Integer key : keyset) {
				result.addDelta(mTotalTrace.get(key));
			}
		}
		return result;
	}

	/**
	 * returns the set of day keys for the current custom period
	 * 
	 * @param _startday
	 *            as defined by user
	 * @return set of keys, or null if the period has expired
	 */
	@SuppressWarnings("boxing")
	private Set<Integer> currentCustomPeriod(final int _startday) {
		Set<Integer> keys;
		int startkey = 0;
		int stopkey = 0;

		// calculates which month is to be used
		temp_time.setTimeInMillis(clock.currentTimeMillis());
		int current_day = temp_time.get(Calendar.DAY_OF_MONTH);
		stopkey = temp_time.get(Calendar.DAY_OF_YEAR);

		// in case we want stats from prev month this is now necessary
		if (current_day < _startday) {
			int month = temp_time.get(Calendar.MONTH);
			if (month == Calendar.JANUARY) {
				temp_time.set(Calendar.MONTH, Calendar.DECEMBER);
				temp_time.set(Calendar.YEAR, temp_time.get(Calendar.YEAR) - 1);
			} else {
				temp_time.set(Calendar.MONTH, temp_time.get(Calendar.MONTH) - 1);
			}
		}
		temp_time.set(Calendar.DAY_OF_MONTH, _startday);
		startkey = temp_time.get(Calendar.DAY_OF_YEAR);
		// A lenient Calendar lets a day-of-year past the year end roll into the next year.
		temp_time.set(Calendar.DAY_OF_YEAR, startkey + mNumberOfDays);
		int expected_day = temp_time.get(Calendar.DAY_OF_YEAR);
		// Before this month's start day the period began last month, so the stop is set to the
		// expected end and the expiry check below does not trip.
		if (current_day < _startday)
			stopkey = expected_day;

		LOG.dd(TAG + ".Period", "startkey: " + startkey + "stopkey: " + stopkey
				+ "expected: " + expected_day);
		// Once today is past start plus mNumberOfDays, the cycle has ended. The stored custom
		// start becomes the day of month the cycle ended on, and null is returned. For example,
		// start 5th, 10 days, today 20th: expected is the 15th, 20 > 15, so the new start is 15.
		if (stopkey > expected_day) {
			// period is over, move the start day of the custom cycle
			LocalPreferences
					.updateStartDayForCustomBC(temp_time
							.get(Calendar.DAY_OF_MONTH));
			keys = null;
		} else {
			// Resets temp_time to now after it was moved to the expected end day.
			temp_time.setTimeInMillis(clock.currentTimeMillis());
			// startkey > stopkey when the period wraps around the end of the
			// year
			if (startkey <= stopkey) {
				keys = mTotalTrace.subMap(startkey, stopkey + 1).keySet();
			} else {
				keys = new HashSet<Integer>();
				keys.addAll(mTotalTrace.headMap(stopkey + 1).keySet());
				keys.addAll(mTotalTrace.tailMap(startkey).keySet());
			}
		}
		return keys;
	}

	/**
	 * returns the set of day keys for the current week
	 * 
	 * @param _startday
	 *            as defined by user
	 * @return set of keys
	 */
	@SuppressWarnings("boxing")
	private Set<Integer> currentWeek(final int _startday) {
		Set<Integer> keys;
		int startkey = 0;
		int stopkey = 0;
		int setback = 0;

		// calculates which week is to be used
		temp_time.setTimeInMillis(clock.currentTimeMillis());
		int current_day = temp_time.get(Calendar.DAY_OF_WEEK);
		stopkey = temp_time.get(Calendar.DAY_OF_YEAR);

		// Counts days back to the most recent start weekday, counting today itself. For example,
		// with a Monday start (2), Saturday (7) goes back 5 and Sunday (1) goes back 7 - 2 + 1 =
		// 6.
		if (current_day < _startday) {
			setback = 7 - _startday + current_day;
		} else {
			setback = current_day - _startday;
		}
		temp_time.add(Calendar.DAY_OF_YEAR, setback * -1);
		startkey = temp_time.get(Calendar.DAY_OF_YEAR);

		// startkey > stopkey when the period wraps around the end of the year
		if (startkey <= stopkey) {
			keys = mTotalTrace.subMap(startkey, stopkey + 1).keySet();
		} else {
			keys = new HashSet<Integer>();
			keys.addAll(mTotalTrace.headMap(stopkey + 1).keySet());
			keys.addAll(mTotalTrace.tailMap(startkey).keySet());
		}
		return keys;
	}

	/**
	 * returns the set of day keys for the last week
	 * 
	 * @param _startday
	 *            as defined by user
	 * @return set of keys
	 */
	@SuppressWarnings("boxing")
	private Set<Integer> lastWeek(final int _startday) {
		Set<Integer> keys;
		int startkey = 0;
		int stopkey = 0;
		int setback = 0;

		// calculates which week is to be used
		temp_time.setTimeInMillis(clock.currentTimeMillis());
		temp_time.add(Calendar.WEEK_OF_YEAR, -1); // will reduce year by 1 as
													// needed
		int current_day = temp_time.get(Calendar.DAY_OF_WEEK);

		if (current_day < _startday) {
			setback = 7 - _startday + current_day;
		} else {
			setback = current_day - _startday;
		}

		temp_time.add(Calendar.DAY_OF_YEAR, setback * -1);
		startkey = temp_time.get(Calendar.DAY_OF_YEAR);
		// The stop key is six days after the start key and is included through stopkey + 1.
		temp_time.add(Calendar.DAY_OF_YEAR, 6);
		stopkey = temp_time.get(Calendar.DAY_OF_YEAR);

		// startkey > stopkey when the period wraps around the end of the year
		if (startkey <= stopkey) {
			keys = mTotalTrace.subMap(startkey, stopkey + 1).keySet();
		} else {
			keys = new HashSet<Integer>();
			keys.addAll(mTotalTrace.headMap(stopkey + 1).keySet());
			keys.addAll(mTotalTrace.tailMap(startkey).keySet());
		}

		return keys;
	}

	/**
	 * total for the current week
	 * 
	 * @return traffic entry with totals.
	 */
	@SuppressWarnings("boxing")
	public Traffic_Entry getTotal_currentWeek() {
		Set<Integer> keyset;
		Traffic_Entry result = new Traffic_Entry();
		Traffic_Entry entry;

		keyset = currentWeek(mStartWeek);
		for (final Integer key : keyset) {
			entry = mTotalTrace.get(key);
			result.mobileRxBytes += entry.mobileRxBytes;
			result.mobileTxBytes += entry.mobileTxBytes;
			result.wifiRxBytes += entry.wifiRxBytes;
			result.wifiTxBytes += entry.wifiTxBytes;
		}
		return result;
	}

	/**
	 * total for the last week
	 * 
	 * @return traffic entry with totals.
	 */
	@SuppressWarnings("boxing")
	public Traffic_Entry getTotal_lastWeek() {
		Set<Integer> keyset;
		Traffic_Entry result = new Traffic_Entry();
		Traffic_Entry entry;

		keyset = lastWeek(mStartWeek);
		for (final Integer key : keyset) {
			entry = mTotalTrace.get(key);
			result.mobileRxBytes += entry.mobileRxBytes;
			result.mobileTxBytes += entry.mobileTxBytes;
			result.wifiRxBytes += entry.wifiRxBytes;
			result.wifiTxBytes += entry.wifiTxBytes;
		}
		return result;
	}

	/**
	 * get the traffic for the current day
	 * 
	 * @return traffic for the current day
	 */
	@SuppressWarnings("boxing")
	public Traffic_Entry getTotal_currentDay() {
		Traffic_Entry result = new Traffic_Entry();
		Traffic_Entry entry;

		temp_time.setTimeInMillis(clock.currentTimeMillis());
		Integer key = temp_time.get(Calendar.DAY_OF_YEAR);
		entry = mTotalTrace.get(key);
		if (entry != null) {
			result.addDelta(entry);
		}
		return result;
	}

	/**
	 * get the traffic for the previous day
	 * 
	 * @return traffic for the previous day
	 */
	@SuppressWarnings("boxing")
	public Traffic_Entry getTotal_yesterDay() {
		Traffic_Entry result = new Traffic_Entry();
		Traffic_Entry entry;

		temp_time.setTimeInMillis(clock.currentTimeMillis());
		temp_time.add(Calendar.DAY_OF_YEAR, -1);
		Integer key = temp_time.get(Calendar.DAY_OF_YEAR);
		entry = mTotalTrace.get(key);
		if (entry != null) {
			result.addDelta(entry);
		}
		return result;
	}

	/* begin definition of values for the type of data request */
	public static int MONTH = 0;
	public static int WEEK = 1;
	public static int Custom = 2;
	public static int PAST_30_DAYS = 3;
	/* end definition of values for the type of data request */

	/**
	 * Calculate Total Traffic values ranging through a given period of time,
	 * one value per day holding the cumulative traffic up to that day.
	 * 
	 * @param nSetPeriod
	 *            indicates the type of data request among 4 values: MONTH,
	 *            WEEK, Custom, PAST_30_DAYS
	 * @return <code>Hashtable</code> with statistics
	 * 
	 */
	public Hashtable<String, Hashtable<String, Object>> getTraffic(
			final int nSetPeriod) {
		long lstartperiodbegin = 0;
		// An unknown nSetPeriod leaves nValues at 0, and empty series are returned. PAST_30_DAYS
		// always gives 30 values.
		int nValues = 0;

		if (nSetPeriod == MONTH) {
			lstartperiodbegin = DateHelper.getMonthStart(clock, mStartDay);
			nValues = DateHelper.getMonthLength(clock, mStartDay);
		}

		if (nSetPeriod == WEEK) {
			lstartperiodbegin = DateHelper.getWeekStart(clock, mStartWeek);
			nValues = DateHelper.getWeekLength(clock, mStartWeek);
		}

		if (nSetPeriod == Custom) {
			long[] startStop = DateHelper
					.getCustomBillingCycleStartStop(clock, mStartDayCustom,
							mNumberOfDays);
			lstartperiodbegin = startStop[0];
			long lstartperiodend = startStop[1];
			nValues = mNumberOfDays;
		}

		// For past 30 days
		if (nSetPeriod == PAST_30_DAYS) {
			lstartperiodbegin = DateHelper.getStartPastDays(clock, 30);
			nValues = 30;
		}

		// pointer to the information returned in the hashtable
		// get the proper format
		// series 0 = mobile, interval + cumulative bytes used
		// series 1 = WIFI, interval + cumulative bytes used
		long[][] mobile = new long[nValues][2];
		long[][] wifi = new long[nValues][2];
		temp_time.setTimeInMillis(lstartperiodbegin);
		long sum_mobile = 0;
		long sum_mobile_lastentry = 0;
		long sum_wifi = 0;
		long sum_wifi_lastentry = 0;

		// Rows are [day start millis, cumulative bytes]. A day with no entry repeats the last
		// total. For example, 100, none and 50 give 100, 100, 150. Lookups use day-of-year only,
		// so the year comes from the calendar walk.
		for (int i = 0; i < nValues; i++) {
			// update the temporal time with the values on each day.
			// YEAR is automatically kept in the proper year.
			final Traffic_Entry entry = mTotalTrace.get(temp_time
					.get(Calendar.DAY_OF_YEAR));

			// if there is no info for the day, we'll just repeat the
			// cumulative value of the previous day, or 0 if it is the first
			// day.
			if (entry != null) {
				mobile[i][0] = temp_time.getTimeInMillis();
				sum_mobile += entry.mobileRxBytes + entry.mobileTxBytes;
				mobile[i][1] = sum_mobile;
				sum_mobile_lastentry = sum_mobile;

				wifi[i][0] = temp_time.getTimeInMillis();
				sum_wifi += entry.wifiRxBytes + entry.wifiTxBytes;
				wifi[i][1] = sum_wifi;
				sum_wifi_lastentry = sum_wifi;
			} else {// else part for the empty.
				mobile[i][0] = temp_time.getTimeInMillis();
				mobile[i][1] = sum_mobile_lastentry;
				wifi[i][0] = temp_time.getTimeInMillis();
				wifi[i][1] = sum_wifi_lastentry;
			}
			// move to the next day
			temp_time.add(Calendar.DAY_OF_YEAR, 1);
		}
		final Hashtable<String, Hashtable<String, Object>> stats = new Hashtable<String, Hashtable<String, Object>>();
		final Hashtable<String, Object> mobileParams = new Hashtable<String, Object>();
		final Hashtable<String, Object> wifiParams = new Hashtable<String, Object>();
		mobileParams.put("values", mobile);
		wifiParams.put("values", wifi);
		stats.put("Series_0", mobileParams);
		stats.put("Series_1", wifiParams);
		return stats;
	}

	/**
	 * Similar Statistics to getTraffic function, return the daily traffic
	 * resources used
	 * 
	 * @param nSetPeriod
	 *            indicates the type of data request among 4 values: MONTH,
	 *            WEEK, Custom, PAST_30_DAYS
	 * @return <code>Hashtable</code> with statistics
	 * */
	public Hashtable<String, Hashtable<String, Object>> getTraffic2(
			final int nSetPeriod) {
		long lstartperiodbegin = 0;
		int nValues = 0;

		if (nSetPeriod == MONTH) {
			lstartperiodbegin = DateHelper.getMonthStart(clock, mStartDay);
			nValues = DateHelper.getMonthLength(clock, mStartDay);
		}

		if (nSetPeriod == WEEK) {
			lstartperiodbegin = DateHelper.getWeekStart(clock, mStartWeek);
			nValues = DateHelper.getWeekLength(clock, mStartWeek);
		}

		if (nSetPeriod == Custom) {
			long[] startStop = DateHelper
					.getCustomBillingCycleStartStop(clock, mStartDayCustom,
							mNumberOfDays);
			lstartperiodbegin = startStop[0];
			long lstartperiodend = startStop[1];
			nValues = mNumberOfDays;
		}

		// for past 30 days
		if (nSetPeriod == PAST_30_DAYS) {
			lstartperiodbegin = DateHelper.getStartPastDays(clock, 30);
			nValues = 30;
		}

		// get the proper format...
		// series 0 = mobile, interval.
		// series 1 = WIFI, interval bytes used.
		long[][] mobile = new long[nValues][2];
		long[][] wifi = new long[nValues][2];
		temp_time.setTimeInMillis(lstartperiodbegin);

		// Rows are [day start millis, bytes of that day]. A day with no entry gives 0.
		for (int i = 0; i < nValues; i++) {
			// update the temporal time with the values on each day.
			// YEAR is automatically kept in the proper year!
			final Traffic_Entry entry = mTotalTrace.get(temp_time
					.get(Calendar.DAY_OF_YEAR));
			mobile[i][0] = temp_time.getTimeInMillis();
			wifi[i][0] = temp_time.getTimeInMillis();
			// if there is no info for the day, the value is 0.
			if (entry != null) {
				mobile[i][1] = entry.mobileRxBytes + entry.mobileTxBytes;
				wifi[i][1] = entry.wifiRxBytes + entry.wifiTxBytes;
			} else {
				mobile[i][1] = 0;
				wifi[i][1] = 0;
			}
			// move to the next day
			temp_time.add(Calendar.DAY_OF_YEAR, 1);
		}

		final Hashtable<String, Hashtable<String, Object>> stats = new Hashtable<String, Hashtable<String, Object>>();
		final Hashtable<String, Object> mobileParams = new Hashtable<String, Object>();
		final Hashtable<String, Object> wifiParams = new Hashtable<String, Object>();
		mobileParams.put("values", mobile);
		wifiParams.put("values", wifi);
		stats.put("Series_0", mobileParams);
		stats.put("Series_1", wifiParams);
		return stats;
	}

	/**
	 * fill up so we have this info all the time.
	 */
	@SuppressWarnings("boxing")
	public void fillcurrent_month() {
		Traffic_Entry entry;
		Set<Integer> cmonth_tracked;
		Set<Integer> missing_entries = new HashSet<Integer>();

		// do not bother if the entry already exists.
		temp_time.setTimeInMillis(clock.currentTimeMillis());
		// calculates which month is to be used
		if (temp_time.get(Calendar.DAY_OF_MONTH) < mStartDay) {
			temp_time.add(Calendar.MONTH, -1);
		}
		temp_time.set(Calendar.DAY_OF_MONTH, mStartDay);
		// If the period's start day already has an entry, the month counts as filled and nothing
		// is estimated.
		if (mTotalTrace.containsKey(temp_time.get(Calendar.DAY_OF_YEAR))) { // data
																			// exists,
																			// bail
																			// out.
			return;
		}
		final AppTraceSummary totaltraffic = getTotalTraffic();
		// currentMonth() resets temp_time to the start day of the current period. The loop below
		// starts from that day.
		cmonth_tracked = currentMonth(mStartDay);
		// gather the days not in TracedTraffic. For us to know what days
		// are missing
		final Calendar now = new GregorianCalendar();
		now.setTimeInMillis(clock.currentTimeMillis());
		// Collects each day from the period start to today that has no entry. These are the days
		// that will get estimated values.
		while (temp_time.get(Calendar.DAY_OF_YEAR) <= now
				.get(Calendar.DAY_OF_YEAR)) {
			final Integer key = temp_time.get(Calendar.DAY_OF_YEAR);
			if (cmonth_tracked.contains(key) == false) {
				missing_entries.add(key);
			}
			temp_time.add(Calendar.DAY_OF_YEAR, 1);
		}
		// if there are not missing entries, move along.
		if (missing_entries.size() == 0) {
			return;
		}

		// sum up the entries on the total traffic.
		long sum_rxmobile = 0;
		long sum_txmobile = 0;
		long sum_rxwifi = 0;
		long sum_txwifi = 0;

		for (final Integer key : cmonth_tracked) {
			entry = mTotalTrace.get(key);
			sum_rxmobile += entry.mobileRxBytes;
			sum_txmobile += entry.mobileTxBytes;
			sum_rxwifi += entry.wifiRxBytes;
			sum_txwifi += entry.wifiTxBytes;
		}

		// compare with the total traffic, obtain the difference.
		ViewAppTrace_ListElement current_month = null;
		for (final ViewAppTrace_ListElement entry2 : totaltraffic
				.getAggregatedTimePeriods()) {
			if (entry2.Timespan == ViewAppTrace_ListElement.TimeSpan.CURRENTMONTH) {
				current_month = entry2;
				break;
			}
		}
		// The gap between the aggregated CURRENTMONTH bytes and the bytes already tracked is
		// spread evenly over the missing days. For example, 1000 aggregated, 400 tracked and 3
		// missing days gives 200 per day. Integer division drops any remainder.
		if (current_month != null) {
			sum_rxmobile = current_month.RxBytesMobile - sum_rxmobile;
			sum_txmobile = current_month.TxBytesMobile - sum_txmobile;
			sum_rxwifi = current_month.RxBytesWifi - sum_rxwifi;
			sum_txwifi = current_month.TxBytesWifi - sum_txwifi;
		}
		// divide the difference between the missing entries
		int num_mis = missing_entries.size();
		// A zero or negative gap gives 0 per missing day rather than a negative value.
		if (sum_rxmobile > 0) {
			sum_rxmobile /= num_mis;
		} else {
			sum_rxmobile = 0;
		}
		if (sum_txmobile > 0) {
			sum_txmobile /= num_mis;
		} else {
			sum_txmobile = 0;
		}
		if (sum_rxwifi > 0) {
			sum_rxwifi /= num_mis;
		} else {
			sum_rxwifi = 0;
		}
		if (sum_txwifi > 0) {
			sum_txwifi /= num_mis;
		} else {
			sum_txwifi = 0;
		}

		for (final Integer key : missing_entries) {
			entry = new Traffic_Entry();
			entry.mobileRxBytes = sum_rxmobile;
			entry.mobileTxBytes = sum_txmobile;
			entry.wifiRxBytes = sum_rxwifi;
			entry.wifiTxBytes = sum_txwifi;
			mTotalTrace.put(key, entry);
		}
	}

	/**
	 * fills today and the previous BACK_LOG_SIZE_DAY days with sample data.
	 */
	@SuppressWarnings("boxing")
	public void generateRandom() {
		// update today
		temp_time.setTimeInMillis(clock.currentTimeMillis());
		addEntry(temp_time.get(Calendar.DAY_OF_YEAR), 1000L, 1000L, 1000L,
				1000L);

		// update the previous days
		for (int i = 0; i < BACK_LOG_SIZE_DAY; i++) {
			temp_time.add(Calendar.DAY_OF_YEAR, -1);
			addEntry(temp_time.get(Calendar.DAY_OF_YEAR), 1000L, 1000L, 1000L,
					1000L);
		}
	}

	/**
	 * To set the values of TotalTraffic, set the day at desired value and set
	 * value for mobileRxBytes, mobileTxBytes, wifiRxBytes, wifiTxBytes
	 * respectively.
	 * 
	 * @param _day
	 * @param _mobileRxBytes
	 * @param _mobileTxBytes
	 * @param _wifiRxBytes
	 * @param _wifiTxBytes
	 */
	@SuppressWarnings("boxing")
	public void setTraffic(Date _day, long _mobileRxBytes, long _mobileTxBytes,
			long _wifiRxBytes, long _wifiTxBytes) {
		temp_time.setTime(_day);
		addEntry(temp_time.get(Calendar.DAY_OF_YEAR), _mobileRxBytes,
				_mobileTxBytes, _wifiRxBytes, _wifiTxBytes);
	}

	/**
	 * Set up the Traffic_Entry for Yesterday
	 * 
	 * @param _mobileRxBytes
	 * @param _mobileTxBytes
	 * @param _wifiRxBytes
	 * @param _wifiTxBytes
	 */
	@SuppressWarnings("boxing")
	public void setTrafficYesterday(long _mobileRxBytes, long _mobileTxBytes,
			long _wifiRxBytes, long _wifiTxBytes) {
		temp_time.setTimeInMillis(clock.currentTimeMillis());
		temp_time.add(Calendar.DAY_OF_YEAR, -1);
		addEntry(temp_time.get(Calendar.DAY_OF_YEAR), _mobileRxBytes,
				_mobileTxBytes, _wifiRxBytes, _wifiTxBytes);
	}

	/**
	 * Set up the Traffic_Entry for Today
	 * 
	 * @param _mobileRxBytes
	 * @param _mobileTxBytes
	 * @param _wifiRxBytes
	 * @param _wifiTxBytes
	 */
	@SuppressWarnings("boxing")
	public void setTrafficToday(long _mobileRxBytes, long _mobileTxBytes,
			long _wifiRxBytes, long _wifiTxBytes) {
		temp_time.setTimeInMillis(clock.currentTimeMillis());
		addEntry(temp_time.get(Calendar.DAY_OF_YEAR), _mobileRxBytes,
				_mobileTxBytes, _wifiRxBytes, _wifiTxBytes);
	}

	/**
	 * add the entry
	 * 
	 * @param _key
	 * @param _mobileRxBytes
	 * @param _mobileTxBytes
	 * @param _wifiRxBytes
	 * @param _wifiTxBytes
	 */
	private void addEntry(Integer _key, long _mobileRxBytes,
			long _mobileTxBytes, long _wifiRxBytes, long _wifiTxBytes) {
		Traffic_Entry entry = new Traffic_Entry();
		entry.mobileRxBytes = _mobileRxBytes;
		entry.mobileTxBytes = _mobileTxBytes;
		entry.wifiRxBytes = _wifiRxBytes;
		entry.wifiTxBytes = _wifiTxBytes;
		// An existing entry for the same day is overwritten, and the map is trimmed after every
		// insert.
		mTotalTrace.put(_key, entry);
		cleanup();
	}

	/**
	 * removes all objects from the treemap
	 */
	public void clear() {
		mTotalTrace.clear();
	}

	/**
	 * clean up the treemap so that we keep only BACK_LOG_SIZE_DAY entries back
	 * + FUTURE_LOG_SIZE_DAY entries forward (future).
	 */
	@SuppressWarnings("boxing")
	protected void cleanup() {
		final Set<Integer> keys_to_delete = new HashSet<Integer>();

		// get today
		temp_time.setTimeInMillis(clock.currentTimeMillis());
		temp_time.add(Calendar.DAY_OF_YEAR, -BACK_LOG_SIZE_DAY);
		int backlog = temp_time.get(Calendar.DAY_OF_YEAR);
		temp_time.add(Calendar.DAY_OF_YEAR, BACK_LOG_SIZE_DAY
				+ FUTURE_LOG_SIZE_DAY);
		int future = temp_time.get(Calendar.DAY_OF_YEAR);

		// The window runs from 60 days back to 30 days ahead of today. If it crosses the year end,
		// future is smaller than backlog, and only the keys in [future, backlog) are outside it.
		// For example, on Jan 10 backlog is Nov 11 (key 315) and future is Feb 9 (key 40), so keys
		// 40 to 314 are removed. Otherwise keys below backlog and at or above future are removed.
		// The backlog day itself is kept, so 61 past days survive.
		if (backlog <= 0 || future <= backlog) {
			// if dates not within the same interval
			keys_to_delete.addAll(mTotalTrace.subMap(future, backlog).keySet());
		} else {
			// header of the map
			keys_to_delete.addAll(mTotalTrace.headMap(backlog).keySet());
			// tail of the map
			keys_to_delete.addAll(mTotalTrace.tailMap(future).keySet());
		}

		// now delete
		for (final Integer key : keys_to_delete) {
			mTotalTrace.remove(key);
		}
	}

	/**
	 * Get the number of entries in the total trace
	 * 
	 * @return <code>int</code> number of entries
	 */
	public int getNumEntries() {
		return mTotalTrace.size();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Values are read from mSharedPrefs, not the passed instance. The week value gets the same
		// SUNDAY offset as in the constructor.
		if (key.equals("PREF_STARTDAY_MONTH"))
			mStartDay = mSharedPrefs.getInt("PREF_STARTDAY_MONTH", 1);
		if (key.equals("PREF_STARTDAY_WEEK"))
			mStartWeek = mSharedPrefs.getInt("PREF_STARTDAY_WEEK", 1)
					+ Calendar.SUNDAY;
		if (key.equals("PREF_STARTDAY_CUSTOM"))
			mStartDayCustom = mSharedPrefs.getInt("PREF_STARTDAY_CUSTOM", 1);
		if (key.equals("PREF_NUMBERDAY_CUSTOM"))
			mNumberOfDays = mSharedPrefs.getInt("PREF_NUMBERDAY_CUSTOM", 1);
	}

	public void registerListener() {
		mSharedPrefs.registerOnSharedPreferenceChangeListener(this);
	}

	public void unregisterListener() {
		mSharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * store the previously created copy of the total traffic to the database
	 * and release it.
	 */
	@Override
	public void store_db(DataHelper _datahelper) {
		try {
			// The copy is released only after a successful save. If saving throws, it stays for a
			// later attempt.
			if (copyForDB != null) {
				_datahelper.saveTotalTraffic(copyForDB);
			}
			copyForDB = null;
		} catch (Exception e) {
			LOG.stackTrace(TAG, e, "store to database: TotalTraffic.serialize");
		}
	}

	/**
	 * create a deep copy of the period traffic so then we can store them to the
	 * database. the copy is used to store the information in the db. the copy
	 * is created when information is requested, and cleaned up when the
	 * information is stored to the database.
	 * 
	 * @return <code>true</code> on success copy creation
	 */
	@Override
	public boolean createCopyforDB() {
		// first update the last days to ensure we are saving the most recent
		// data.
		update();
		copyForDB = new TreeMap<Integer, Traffic_Entry>();
		for (Integer key : mTotalTrace.keySet()) {
			Traffic_Entry entry = new Traffic_Entry();
			entry.copy(mTotalTrace.get(key));
			copyForDB.put(key, entry);
		}
		return true;
	}

	@Override
	public void clearCopyforDB() {
		copyForDB = null;
	}

	@Override
	public String getTag() {
		return TAG;
	}

	public void restore_db(DataHelper _datahelper) {
		try {
			// Entries read from the database are put into the existing map.
			_datahelper.getTotalTraffic(mTotalTrace);
		} catch (Exception e) {
			LOG.stackTrace(TAG, e,
					"restore from database: TotalTraffic.deserialize");
		}
	}
}
