package com.tm.appusage;

import com.tm.traffic2.AppTraffic;
import com.tm.traffic2.AppTrafficReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The apps' traffic of a period, most first, read from the core's app traffic.
 */
public class AppUsageQuery {

	public static final int TYPE_ALL = 0;
	public static final int TYPE_MOBILE = 1;
	public static final int TYPE_WIFI = 2;

	/**
	 * The apps with traffic of the type (mobile, Wi-Fi or both) in the period, as AppUsageRecord,
	 * ordered by that traffic, most first; the core's total row is left out.
	 */
	public ArrayList getAppUsage(int period, final int type) {
		final PeriodType range = PeriodType.of(period);
		final ArrayList<AppUsageRecord> records = new ArrayList<>();
		for (AppTraffic app : AppTrafficReader.read(range.getStart(), range.getEnd())) {
			if (app.getUid() == 1) {
				continue;
			}
			AppUsageRecord record = new AppUsageRecord();
			final String packageName = app.getPackageName();
			record.packageName = packageName != null && packageName.length() > 0 ? packageName
					: String.valueOf(app.getUid());
			record.mobileBytes = app.getForegroundTotal();
			record.wifiBytes = app.getBackgroundTotal();
			if (bytes(record, type) > 0) {
				records.add(record);
			}
		}
		Collections.sort(records, new Comparator<AppUsageRecord>() {
			@Override
			public int compare(AppUsageRecord a, AppUsageRecord b) {
				return Long.compare(bytes(b, type), bytes(a, type));
			}
		});
		return records;
	}

	static long bytes(AppUsageRecord record, int type) {
		if (type == TYPE_MOBILE) {
			return record.mobileBytes;
		}
		return type == TYPE_WIFI ? record.wifiBytes : record.mobileBytes + record.wifiBytes;
	}
}
