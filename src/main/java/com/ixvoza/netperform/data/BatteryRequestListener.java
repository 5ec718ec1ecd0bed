package com.ixvoza.netperform.data;

import android.support.annotation.NonNull;

import java.util.TreeMap;

/**
 * Receives the result of a battery usage request. Runs on the UI thread.
 */
public interface BatteryRequestListener {

	/**
	 * @param batteryUsageList battery samples keyed by timestamp
	 */
	void onRequestFinished(@NonNull TreeMap<Long, BatteryUsageInfo> batteryUsageList);
}
