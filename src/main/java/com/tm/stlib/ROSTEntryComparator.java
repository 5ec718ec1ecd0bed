/*
 * Orders speed test history entries by one key, chosen by the code passed to the constructor. Each
 * entry is turned into a long, and larger values rank first, so every ordering is descending.
 */
package com.tm.stlib;

import java.util.Comparator;

public class ROSTEntryComparator implements Comparator<ROSTHistoryEntry> {


	public static final int ORDER_BY_DATE = 0;
	public static final int ORDER_BY_NETWORK = 1;
	public static final int ORDER_BY_DOWNLOAD = 2;
	public static final int ORDER_BY_UPLOAD = 3;
	public static final int ORDER_BY_PING = 4;

	private final int order;

	/**
	 * Any code outside 0 to 4 falls back to date order.
	 */
	public ROSTEntryComparator(int comparisonType) {
		switch (comparisonType) {
		case ORDER_BY_DATE:
		case ORDER_BY_NETWORK:
		case ORDER_BY_DOWNLOAD:
		case ORDER_BY_UPLOAD:
		case ORDER_BY_PING:
			order = comparisonType;
			break;
		default:
			order = 0;
		}
	}

	@Override
	public int compare(ROSTHistoryEntry entry1, ROSTHistoryEntry entry2) {
		return compareByOrder(entry1, entry2, order);
	}

	private int compareByOrder(ROSTHistoryEntry a0, ROSTHistoryEntry a1,
			int order) {
		int result = 0;
		long v0 = 0;
		long v1 = 0;

		if (ORDER_BY_NETWORK == order) {
			// wlan maps to 0 and mobile to 1, and any other network keeps 0, so under the
			// descending rule mobile entries sort before wlan ones.
			String[] networks = { "wlan", "mobile" };
			for (int i = 0; i < networks.length; i++) {
				if (a0.getNetwork().equals(networks[i])) {
					v0 = i;
				}
				if (a1.getNetwork().equals(networks[i])) {
					v1 = i;
				}
			}
		} else if (order == ORDER_BY_DATE) {
			v0 = a0.getTime();
			v1 = a1.getTime();
		} else if (ORDER_BY_DOWNLOAD == order) {
			v0 = a0.getSpeedDownlink();
			v1 = a1.getSpeedDownlink();
		} else if (ORDER_BY_UPLOAD == order) {
			v0 = a0.getSpeedUplink();
			v1 = a1.getSpeedUplink();
		} else if (ORDER_BY_PING == order) {
			// swapped so that lower pings come first
			v1 = (long) a0.getPingMin();
			// The cast drops fractions, so pings of 12.7 and 12.2 compare as equal.
			v0 = (long) a1.getPingMin();
		}
		// Example: downlinks of 5000 and 3000 give -1, so the 5000 entry comes first.
		if (v0 > v1) {
			result = -1;
		} else if (v0 != v1) {
			result = 1;
		}
		return result;
	}
}
