/*
 * Keeps per-day, per-package totals of mobile and Wi-Fi bytes built from TMCoreMediator's app
 * trace summaries. update() turns each qualifying summary into an entry for today's day of year
 * via addEntry(), then cleanup() drops days outside a window from 60 days back to 30 days ahead.
 * createCopyforDB() refreshes and snapshots the list, and store_db() writes that snapshot and then
 * discards it. update() and cleanup() share the temp_time calendar.
 */
package com.tm.tracing;

import com.tm.monitoring.TMCoreMediator;
import com.tm.util.Clock;
import com.tm.util.DataHelper;
import com.tm.util.IClock;
import com.tm.util.IDBSerialization;
import com.tm.util.LOG;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

public class AppTraffic implements IDBSerialization {

	/** Tag for logging */
	private final static String TAG = "RO.AppTraffic";

	TMCoreMediator tmCore;
	List<AppTraceSummary> summary;

	private static final int BACK_LOG_SIZE_DAY = 60;
	private static final int FUTURE_LOG_SIZE_DAY = 30;

	/**
	 * addEntry() replaces, rather than appends, when an entry with the same day and package name
	 * already exists.
	 */
	ArrayList<AppTraffic_Entry> mAppTrace = new ArrayList<AppTraffic_Entry>();
	/**
	 * Snapshot made by createCopyforDB(); null means nothing is pending for store_db().
	 */
	private List<AppTraffic_Entry> copyForDB = null;

	private final Calendar temp_time = new GregorianCalendar();

	private final Trace mTrace;

	private static IClock clock = new Clock();
	
	public AppTraffic(Trace _trace) {
		mTrace = _trace;
	}

	public void update() {

		tmCore = TMCoreMediator.getInstance();
		summary = tmCore.getAppTraceSummaries();

		if (summary != null && summary.size() > 0) {
			// All entries from this pass share this instant's day of year; the reset matters
			// because cleanup() leaves temp_time 30 days ahead.
			temp_time.setTimeInMillis(clock.currentTimeMillis());


			for (int i = 0; i < summary.size(); i++) {

				int currentUID = summary.get(i).getUID();

				// UIDs 5, 7 and above 9 read today's traffic from the trace, UID 6 uses the
				// summary's own received plus transmitted counters, and all others are skipped.
				if (currentUID == 5 || currentUID == 7 || currentUID > 9) {

					// Traffic is taken from the trace for the current day
					try {
						AppTraffic_Entry value = null;
						// A failing lookup is logged and leaves value null, so only that UID is
						// skipped.
						try {
							value = mTrace.getAppTraffic(temp_time, summary.get(i).getUID());
						} catch (Exception e) {
							LOG.stackTrace("RO.AppTraffic.mTrace.getAppTraffic(" + summary.get(i).getUID() + ")",  e);
						}
						if (value == null)
							continue;
						addEntry(temp_time.get(Calendar.DAY_OF_YEAR), summary.get(i).getUID(), value.mobileTotalBytes, value.wifiTotalBytes);

					} catch (Exception e) {
						LOG.stackTrace(TAG, e);
					}

				} else if (currentUID == 6) {

					// Traffic is taken directly from the summary
					try {
						long wifiTotalBytes = summary.get(i).getRxBytes_Wifi() + summary.get(i).getTxBytes_Wifi();
						long mobileTotalBytes = summary.get(i).getRxBytes_Mobile() + summary.get(i).getTxBytes_Mobile();
						addEntry(temp_time.get(Calendar.DAY_OF_YEAR), summary.get(i).getUID(), mobileTotalBytes, wifiTotalBytes);

					} catch (Exception e) {
						LOG.stackTrace(TAG, e);
					}

				}

			}

			cleanup();
		}
	}

	/**
	 * The package name comes from the package manager, or is the UID as text when none exists,
	 * e.g. UID 1234 gives "1234". Matching entries are overwritten, so totals are replaced, not
	 * summed.
	 */
	private void addEntry(Integer _key, int _uid, long _mobileTotalBytes, long _wifiTotalBytes) {
		AppTraffic_Entry entry = new AppTraffic_Entry();
		entry.day = _key;
		String _strPkgName = TMCoreMediator.getAppContext().getPackageManager().getNameForUid(_uid);
		
		if (_strPkgName == null) {
			_strPkgName = _uid + "";
		}
		
		entry.pkgName = _strPkgName;
		entry.mobileTotalBytes = _mobileTotalBytes;
		entry.wifiTotalBytes = _wifiTotalBytes;
		if (mAppTrace.size() == 0) {
			mAppTrace.add(entry);
		} else {
			boolean bContainsKey = false;
			for (int idx_inner = 0, size = mAppTrace.size(); idx_inner < size; idx_inner++) {
				int day = mAppTrace.get(idx_inner).day;
				String strPkgName = mAppTrace.get(idx_inner).pkgName;
				if ((day == entry.day) && (strPkgName.equals(entry.pkgName))) {
					mAppTrace.set(idx_inner, entry);
					bContainsKey = true;
				}
			}
			if (!bContainsKey) {
				mAppTrace.add(entry);
			}
		}
	}


	/**
	 * Removes entries whose day of year lies outside the range from
	 * BACK_LOG_SIZE_DAY days ago to FUTURE_LOG_SIZE_DAY days ahead.
	 */
	protected void cleanup() {

		try {
			temp_time.setTimeInMillis(clock.currentTimeMillis());
			final int directionBack = Calendar.DAY_OF_YEAR;
			// Example, 20 January in a 365-day year: going back 60 days gives backlog day 325,
			// then adding 90 gives future day 50.
			temp_time.add(directionBack, -BACK_LOG_SIZE_DAY);
			Integer backlog = temp_time.get(Calendar.DAY_OF_YEAR);
			temp_time.add(Calendar.DAY_OF_YEAR, BACK_LOG_SIZE_DAY + FUTURE_LOG_SIZE_DAY);
			Integer future = temp_time.get(Calendar.DAY_OF_YEAR);

			// On day 100 the window is days 40 to 130, and entries outside it are removed.
			if (backlog > 0 && future > backlog) {
				for (Iterator<AppTraffic_Entry> it = mAppTrace.iterator(); it.hasNext();) {
					AppTraffic_Entry Appentry = it.next();

					if (Appentry.day < backlog || Appentry.day > future) {
						it.remove();
					}
				}
			} else {
				// range wraps around the turn of the year
				for (Iterator<AppTraffic_Entry> it = mAppTrace.iterator(); it.hasNext();) {
					AppTraffic_Entry Appentry = it.next();

					// With backlog 325 and future 50, only days 51 to 324 are removed.
					if (Appentry.day < backlog && Appentry.day > future) {
						it.remove();
					}
				}
			}
		} catch (Exception e) {
			TMCoreMediator.onException(e);
			LOG.stackTrace(TAG, e);
		}
	}


	@Override
	public void store_db(final DataHelper _datahelper) {

		if (copyForDB == null)
			return;
		try {
			LOG.dd(getTag(), "Started store AppTraffic to db");
			if (copyForDB != null && copyForDB.size() > 0) {
				_datahelper.saveAppTraffic(copyForDB);
			}

			LOG.dd(getTag(), "Finished AppTraffic to db");
		} catch (Exception e) {
			TMCoreMediator.onException(e);
			LOG.stackTrace(TAG, e);
		} finally {
			// Cleared even after a failed save, so each snapshot is written at most once.
			copyForDB = null;
		}

	}

	@Override
	public boolean createCopyforDB() {
		update();
		copyForDB = new ArrayList<AppTraffic_Entry>();
		for (AppTraffic_Entry entry : mAppTrace) {
			final AppTraffic_Entry newentry = new AppTraffic_Entry();
			// Copies go into new objects so later changes to mAppTrace do not alter the snapshot.
			newentry.copy(entry);
			copyForDB.add(newentry);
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

	public void restore_db(final DataHelper _datahelper) {

		try {

			// A failure is reported and logged, not rethrown.
			_datahelper.getAppTraffic(mAppTrace);

		} catch (Exception e) {
			TMCoreMediator.onException(e);
			LOG.stackTrace(TAG, e, "restore from database: AppTraffic.deserialize");
		}

	}

	public void clear_db(final DataHelper _datahelper) {
		try {
			_datahelper.deleteAppTrafficTrace();
		} catch (Exception e) {
			TMCoreMediator.onException(e);
			LOG.stackTrace(TAG, e, "clear app traffic database");
		}
	}

	public void clear() {
		try {
			mAppTrace.clear();
		} catch (Exception e) {
			TMCoreMediator.onException(e);
			LOG.stackTrace(TAG, e, "clear app traffic");
		}
	}

}
