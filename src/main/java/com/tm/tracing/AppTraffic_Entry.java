/*
 * A plain record of one package's mobile and Wi-Fi byte totals for one day of year, with copying,
 * summing and a descending comparison.
 */
package com.tm.tracing;

public class AppTraffic_Entry {
	public long mobileTotalBytes;
	public long wifiTotalBytes;
	public int day;
	public String pkgName;

	public void copy(AppTraffic_Entry _copy) {
		mobileTotalBytes = _copy.mobileTotalBytes;
		wifiTotalBytes = _copy.wifiTotalBytes;
		day = _copy.day;
		pkgName = _copy.pkgName;
	}

	/**
	 * Adds only the byte totals; day and pkgName stay unchanged.
	 */
	public void addDelta(AppTraffic_Entry _delta) {
		mobileTotalBytes += _delta.mobileTotalBytes;
		wifiTotalBytes += _delta.wifiTotalBytes;
	}
	
	protected int compareTo(AppTraffic_Entry other, int _order) {
		long sum0 = 0;
		long sum1 = 0;

		if (AppTrafficComparator.MOBILE == _order) {
			sum0 = mobileTotalBytes;
			sum1 = other.mobileTotalBytes;  
		} else if (AppTrafficComparator.WIFI == _order) {
            sum0 = wifiTotalBytes;
            sum1 = other.wifiTotalBytes;
		} else if (AppTrafficComparator.WIFI_AND_MOBILE == _order) {
			sum0 = mobileTotalBytes + wifiTotalBytes;
			sum1 = other.mobileTotalBytes + other.wifiTotalBytes;
		}

		// Returns -1 when this sum is larger, so sorting puts the largest first; an unknown order
		// gives 0.
		return sum0 > sum1 ? -1 : sum0 == sum1 ? 0 : 1;
	}
}
