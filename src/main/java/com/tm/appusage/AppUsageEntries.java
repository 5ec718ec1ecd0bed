package com.tm.appusage;

import android.util.SparseArray;

import com.tm.traffic2.AppTraffic;
import com.tm.traffic2.AppTrafficReader;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the apps' traffic of the billing period and of today into app usage entries.
 */
public final class AppUsageEntries {

	private AppUsageEntries() {
	}

	/**
	 * The apps with traffic in the billing period, in the order the core lists them; the core's
	 * total row is left out.
	 */
	public static List<AppUsageEntry> read() {
		final SparseArray<AppTraffic> today = new SparseArray<>();
		for (AppTraffic app : AppTrafficReader.read(PeriodType.TODAY.getStart(), PeriodType.TODAY.getEnd())) {
			today.put(app.getUid(), app);
		}
		final List<AppUsageEntry> entries = new ArrayList<>();
		for (AppTraffic app : AppTrafficReader.read(PeriodType.CURRENTMONTH.getStart(), PeriodType.CURRENTMONTH.getEnd())) {
			if (app.getUid() != 1) {
				entries.add(new AppUsageEntry(app, today.get(app.getUid())));
			}
		}
		return entries;
	}
}
