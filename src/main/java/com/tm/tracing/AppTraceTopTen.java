package com.tm.tracing;

import android.content.SharedPreferences;

import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMMonitor;
import com.tm.prefs.local.LocalPreferences;
import com.tm.util.Clock;
import com.tm.util.DateHelper;
import com.tm.util.IClock;
import com.tm.util.LOG;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.PriorityQueue;

/**
 * TopTen Liste der Top 10 Monats / Woche / Tag / Custom Apps 
 */
public class AppTraceTopTen
{
	private static IClock clock = new Clock();
	private static final String TAG = "RO.AppTraceTopTen";

	TMMonitor monitor;
	Trace appTraffic;

	public static final int MONTH = 0;
	public static final int WEEK = 1;
	public static final int DAY = 2;
	public static final int CUSTOM = 3;

	/**
	 * logSummary matches these values as the literals 0, 1 and 2, so they must stay in step.
	 */
	public static int WIFI_AND_MOBILE = 0;
	public static int MOBILE = 1;
	public static int WIFI = 2;

	List<AppTraceSummary> summary; 
	TMCoreMediator tmCore;

	boolean bLogging = true;

	/**
	 * Shared by all period getters; each one first sets it from the clock, so nothing carries over
	 * between calls.
	 */
	private final Calendar temp_time = new GregorianCalendar();
	private int mStartWeek = 1;
	private int mStartDay = 1;
	private long mTotalBytesMobile = 0L;
	private long mTotalBytesWifi = 0L;

	/**
	 * Static, so every construction overwrites it.
	 */
	private static SharedPreferences mSharedPrefs;
	
	/**
	 * Gather data (on creation) 
	 */
	public AppTraceTopTen()
	{
		monitor = TMCoreMediator.getMonitor();

		// Without a monitor, appTraffic stays null and both start days keep their default of 1.
		if(monitor!=null)
		{
			appTraffic = monitor.getAppDataTrace();
			mSharedPrefs = LocalPreferences.getSharedPreferences();
			// map the stored week start index to the Calendar day constant
			mStartWeek = mSharedPrefs.getInt("PREF_STARTDAY_WEEK", 1);
			// For example, a stored 1 becomes 2, which is Calendar.MONDAY.
			mStartWeek += 1;
			mStartDay = mSharedPrefs.getInt("PREF_STARTDAY_MONTH", 1);
		}
	}

	/**
	 * Raw app traffic entries
	 */
	private ArrayList<AppTraffic_Entry> getAppTraffic()
	{
		if (appTraffic == null)
		{
			return new ArrayList<AppTraffic_Entry>();
		}
		return appTraffic.getAppTrafficPerDay();
	}

	/**
	 * Get the traffic for the current day
	 */
	private ArrayList<AppTraffic_Entry> getAppTrafficToDay()
	{
		/**
		 * Aktuellen Datumswert ermitteln
		 */
		temp_time.setTimeInMillis(clock.currentTimeMillis());
		// Entries are matched on day of year only; the year is not compared.
		final int nCurrentDay = temp_time.get(Calendar.DAY_OF_YEAR);

		final ArrayList<AppTraffic_Entry> appTrafficToDay = new ArrayList<AppTraffic_Entry>();

		for (final AppTraffic_Entry Appentry : getAppTraffic())
		{
			if(Appentry.day == nCurrentDay)
			{
				appTrafficToDay.add(Appentry);
			}
		}
		return appTrafficToDay;
	}

	/**
	 * Get the traffic for the current week
	 */
	private ArrayList<AppTraffic_Entry> getAppTrafficWeek()
	{
		temp_time.setTimeInMillis(DateHelper.getWeekStart(clock, mStartWeek));
		final int nStartDayOfWeek = temp_time.get(Calendar.DAY_OF_YEAR);
		// The week covers the start day plus six more days, with both ends inclusive. A start of
		// day 362 in a 365-day year wraps to an end of day 3.
		temp_time.add(Calendar.DAY_OF_YEAR, 6);
		final int nEndDay = temp_time.get(Calendar.DAY_OF_YEAR);
		final ArrayList<AppTraffic_Entry> appTrafficCurrentWeek = new ArrayList<AppTraffic_Entry>();

		for (final AppTraffic_Entry Appentry : getAppTraffic())
		{
			// In the wrapped case, days after the end and before the start are dropped. With
			// 362..3, day 1 is kept and day 200 is skipped.
			if (nStartDayOfWeek > nEndDay) 
			{ // week on boundaries
				if ((Appentry.day > nEndDay) && (Appentry.day < nStartDayOfWeek)) continue;
				appTrafficCurrentWeek.add(Appentry);
			} 
			else 
			{
				if ((Appentry.day > nEndDay) || (Appentry.day < nStartDayOfWeek)) continue;
				appTrafficCurrentWeek.add(Appentry);
			}
		}
		return appTrafficCurrentWeek;
	}

	/**
	 * Get the traffic for the current month
	 */
	private ArrayList<AppTraffic_Entry> getAppTrafficMonth()
	{
		temp_time.setTimeInMillis(DateHelper.getMonthStart(clock, mStartDay));
		final int nStartDayOfMonth = temp_time.get(Calendar.DAY_OF_YEAR);
		// The end is the start plus getMonthLength minus one day, and both bounds are inclusive.
		temp_time.add(Calendar.DAY_OF_YEAR, DateHelper.getMonthLength(clock, mStartDay) - 1);
		final int nEndDay = temp_time.get(Calendar.DAY_OF_YEAR);

		final ArrayList<AppTraffic_Entry> appTrafficMonth = new ArrayList<AppTraffic_Entry>();

		for (final AppTraffic_Entry Appentry : getAppTraffic())
		{
			if (nStartDayOfMonth > nEndDay) 
			{ // month on boundaries
				if ((Appentry.day > nEndDay) && (Appentry.day < nStartDayOfMonth)) continue;
				appTrafficMonth.add(Appentry);
			} 
			else 
			{
				if ((Appentry.day > nEndDay) || (Appentry.day < nStartDayOfMonth)) continue;
				appTrafficMonth.add(Appentry);
			}
		}
		return appTrafficMonth;
	}

	/**
	 * Get the traffic for the custom days
	 */
	private ArrayList<AppTraffic_Entry> getAppTrafficCustom()
	{
		temp_time.setTimeInMillis(clock.currentTimeMillis());
		final int current_day = temp_time.get(Calendar.DAY_OF_MONTH);
		final int _startday = LocalPreferences.getStartDayCustom();
		final int numberOfDays = LocalPreferences.getNumberDayCustom();
		int startkey, expected_day, stopkey;
		
		stopkey = temp_time.get(Calendar.DAY_OF_YEAR);
		
		// Before the start day of the month, the period began in the previous month.
		if(current_day < _startday)
		{
			int month = temp_time.get(Calendar.MONTH);
			// January steps back to December of the previous year.
			if(month == Calendar.JANUARY)
			{
				temp_time.set(Calendar.MONTH, Calendar.DECEMBER);
				temp_time.set(Calendar.YEAR, temp_time.get(Calendar.YEAR) - 1);
			}else
			{
				temp_time.set(Calendar.MONTH, temp_time.get(Calendar.MONTH) - 1);
			}
		}
		
		temp_time.set(Calendar.DAY_OF_MONTH, _startday);
		startkey = temp_time.get(Calendar.DAY_OF_YEAR);

		// A lenient Calendar rolls past the year's end, so the day of year can wrap and give
		// startkey > stopkey.
		temp_time.set(Calendar.DAY_OF_YEAR, startkey+numberOfDays);
		expected_day = temp_time.get(Calendar.DAY_OF_YEAR);
		// Today 10 Mar (day 69), start 15, 30 days: the period runs from 15 Feb (46) to day 76.
		// Today 20 Mar (79): it runs from 15 Mar (74) to today (79).
		stopkey = (current_day < _startday) ? expected_day : stopkey;
			
		final ArrayList<AppTraffic_Entry> appTrafficCustom = new ArrayList<AppTraffic_Entry>();

		for (final AppTraffic_Entry Appentry : getAppTraffic())
		{
			if (startkey > stopkey) 
			{ // period on boundaries
				if ((Appentry.day > stopkey) && (Appentry.day < startkey)) continue;
				appTrafficCustom.add(Appentry);
			} 
			else 
			{
				if ((Appentry.day > stopkey) || (Appentry.day < startkey)) continue;
				appTrafficCustom.add(Appentry);
			}
		}	
		return appTrafficCustom;
	}

	/**
	 * Returns the top 10 apps of the given period, sorted by traffic type
	 * @param _nAggregationPeriod
	 * @param _nTrafficType
	 */
	public ArrayList<AppTraffic_Entry> getTopTenAppsSortedByType(int _nAggregationPeriod, int _nTrafficType)
	{
		final int _nNumOfEntries = 10;
		return getAppsSortedByType(_nAggregationPeriod, _nTrafficType, _nNumOfEntries);
	}
	
	/**
	 * Returns all apps of the given period, sorted by traffic type
	 * @param _nAggregationPeriod
	 * @param _nTrafficType
	 */
	public ArrayList<AppTraffic_Entry> getAppsSortedByType(int _nAggregationPeriod, int _nTrafficType)
	{
		// -1 means no limit; the whole sorted list is returned.
		final int _nNumOfEntries = -1;
		return getAppsSortedByType(_nAggregationPeriod, _nTrafficType, _nNumOfEntries);
	}

	/**
	 * Sums the traffic per app for the given period and sorts it by traffic type
	 * @param _nAggregationPeriod
	 * @param _nTrafficType
	 * @param _nNumOfEntries
	 * @return: full list or Top X list 
	 */
	private ArrayList<AppTraffic_Entry> getAppsSortedByType(int _nAggregationPeriod, int _nTrafficType, int _nNumOfEntries)
	{
		final ArrayList<AppTraffic_Entry> appTrafficEntries = new ArrayList<AppTraffic_Entry>();
		ArrayList<AppTraffic_Entry> appTrafficSorted;

		/**
		 * Get traffic data for the selected period
		 */
		switch (_nAggregationPeriod)
		{
			case WEEK:
				appTrafficEntries.addAll(getAppTrafficWeek());
				break;
			
			case MONTH:
				appTrafficEntries.addAll(getAppTrafficMonth());
				break;
			
			case DAY:
				appTrafficEntries.addAll(getAppTrafficToDay());
				break;
			
			case CUSTOM:
				appTrafficEntries.addAll(getAppTrafficCustom());
				break;
				
			// An unknown period falls back to the month.
			default:
				appTrafficEntries.addAll(getAppTrafficMonth());
				break;
		}

		final int nAppTrafficEntries = appTrafficEntries.size();

		/**
		 * No entries found, no apps can be shown
		 */
		if (nAppTrafficEntries == 0)
		{
			// Returns null rather than an empty list. The totals are not recomputed and keep their
			// previous values.
			appTrafficSorted = null;
		}
		else
		{
			/**
			 * insert if there is no identical entry (Application) or 
			 * the bytes of the entry should be added to an existing entry
			 */
			final ArrayList<AppTraffic_Entry> appTrafficSummary = new ArrayList<AppTraffic_Entry>();

			for (final AppTraffic_Entry appEntry : appTrafficEntries)
			{
				final AppTraffic_Entry entry = new AppTraffic_Entry();

				if (appTrafficSummary.size() == 0)
				{
					// Raw entries are stored by reference. Merges below build a new object, so the
					// entries held in appTraffic are never changed.
					appTrafficSummary.add(appEntry);
					continue;
				}

				boolean bContainsKey = false;
				final int size = appTrafficSummary.size();
				// Entries are merged by equal pkgName; each app keeps the position of its first
				// occurrence.
				for (int idx_inner = 0; idx_inner < size; idx_inner++)
				{
					final String strPkgName = appTrafficSummary.get(idx_inner).pkgName;
					if (strPkgName.equals(appEntry.pkgName))
					{
						final AppTraffic_Entry newEntry = new AppTraffic_Entry();
						// For the package name "6", the later matching entry replaces the stored
						// one instead of being added to it.
						if (strPkgName.equals(Integer.toString(6)))
						{
							newEntry.pkgName = appEntry.pkgName;
							newEntry.mobileTotalBytes = appEntry.mobileTotalBytes;
							newEntry.wifiTotalBytes = appEntry.wifiTotalBytes;
						}
						else
						{
							newEntry.pkgName = appEntry.pkgName;
							newEntry.mobileTotalBytes = appTrafficSummary.get(idx_inner).mobileTotalBytes + appEntry.mobileTotalBytes;
							newEntry.wifiTotalBytes = appTrafficSummary.get(idx_inner).wifiTotalBytes + appEntry.wifiTotalBytes;
						}
						appTrafficSummary.set(idx_inner, newEntry);
						bContainsKey = true;
						break;
					}
				}
				if (!bContainsKey)
				{
					appTrafficSummary.add(appEntry);
				}
			}
 
			/**
			 * Get used overall traffic
			 */
			setTotalBytesWifiAndMobile(appTrafficSummary);

			/**
			 * Sort with priority queue
			 */
			final PriorityQueue<AppTraffic_Entry> appQueue = new PriorityQueue<AppTraffic_Entry>(appTrafficSummary.size(),
					new AppTrafficComparator(_nTrafficType));

			for (final AppTraffic_Entry appEntry : appTrafficSummary)
			{
				new AppTraffic_Entry();
				/**
				 * Queue is sorted automatically
				 */
				appQueue.add(appEntry);
			}

			appTrafficSorted = new ArrayList<AppTraffic_Entry>();
			
			//full list (from getAppsSortedByType) or Top X list (from getTopTenAppsSortedByType)
			if(_nNumOfEntries != -1)
			{
				// Only remove() yields comparator order; iterating the queue directly would not be
				// sorted.
				while ((appQueue != null) && (appQueue.size() != 0) && (appTrafficSorted.size() < _nNumOfEntries))
				{
					final AppTraffic_Entry entry = appQueue.remove();
					appTrafficSorted.add(entry);
				}
			}
			else
			{
				while ((appQueue != null) && (appQueue.size() != 0))
				{
					final AppTraffic_Entry entry = appQueue.remove();
					appTrafficSorted.add(entry);
				}				
			}

			logSummary(appTrafficSorted, _nTrafficType);			
		}

		return appTrafficSorted;
	}
	

	/**
	 * Sets the total bytes of wifi and mobile
	 * @param _appTrafficEntries
	 */
	private void setTotalBytesWifiAndMobile(final ArrayList<AppTraffic_Entry> _appTrafficEntries)
	{
		long totalBytesMobile = 0, totalBytesWifi = 0;
		
		for (final AppTraffic_Entry appEntry : _appTrafficEntries)
		{
			new AppTraffic_Entry();
			totalBytesMobile += appEntry.mobileTotalBytes;
			totalBytesWifi += appEntry.wifiTotalBytes;
		}
		mTotalBytesMobile = totalBytesMobile;
		mTotalBytesWifi = totalBytesWifi; 
	}

	/**
	 * Returns the total mobile bytes
	 * @return totalBytesMobile
	 */
	public long getAppTraceTotalBytesMobile()
	{
		return mTotalBytesMobile;
	}

	/**
	 * Returns the total wifi bytes
	 * @return totalBytesWifi
	 */
	public long getAppTraceTotalBytesWifi()
	{
		return mTotalBytesWifi;
	}

	/**
	 * Logs an appQueue
	 * @param appQueue
	 * @param nTrafficType
	 */
	private void logSummary(ArrayList<AppTraffic_Entry> appQueue, final int nTrafficType)
	{
		// Logging is on by default, so every sort is written out.
		if (bLogging == true)
		{
			String strTrafficType;

			switch (nTrafficType)
			{
				case 1:
					strTrafficType = "MOBIL";
					break;

				case 2:
					strTrafficType = "WIFI";
					break;

				case 0:
				default:
					strTrafficType = "MOBIL + WIFI";
					break;
			}
			LOG.dd(TAG, "--- SORT " + strTrafficType + " --------------------");

			for (AppTraffic_Entry appEntry : appQueue)
			{
				LOG.dd(TAG, appEntry.pkgName + "; " + appEntry.mobileTotalBytes + "; " + appEntry.wifiTotalBytes);
			}
			LOG.dd(TAG, "--- SORT " + strTrafficType + " END --------------------");
		}
	}
	
}
