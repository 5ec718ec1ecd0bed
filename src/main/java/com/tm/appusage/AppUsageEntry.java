package com.tm.appusage;

import com.tm.traffic2.AppTraffic;

import java.io.PrintWriter;

/**
 * One app's traffic in the current billing period and today, for the app details list and the
 * export.
 */
public class AppUsageEntry {

	private final String packageName;
	private final String label;
	private final AppTraffic month;
	private final AppTraffic today;

	AppUsageEntry(AppTraffic month, AppTraffic today) {
		this.month = month;
		this.today = today;
		packageName = month.getPackageName();
		label = month.getName() != null ? month.getName() : String.valueOf(month.getUid());
	}

	public String getPackageName() {
		return packageName;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * The app's traffic of the period, null when it had none today.
	 */
	public AppTraffic getTraffic(PeriodType period) {
		return period == PeriodType.TODAY ? today : month;
	}

	/**
	 * One line per period: name, package, period, then the Wi-Fi total, download and upload and
	 * the mobile ones.
	 */
	public void writeTo(PrintWriter out) {
		for (PeriodType period : PeriodType.values()) {
			final AppTraffic t = getTraffic(period);
			if (t == null) {
				continue;
			}
			out.print(label + ";" + (packageName != null ? packageName : "") + ";" + period.name() + ";");
			out.print(t.getBackgroundTotal() + ";" + t.getRxBackground() + ";" + t.getTxBackground() + ";");
			out.print(t.getForegroundTotal() + ";" + t.getRxForeground() + ";" + t.getTxForeground() + "\n");
		}
	}
}
