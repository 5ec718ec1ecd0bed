package com.ixvoza.netperform.data;

import android.support.annotation.NonNull;

import com.tm.monitoring.MonitoringManager;
import com.tm.monitoring.battery.BatteryTraceEntry;
import com.tm.network.NetworkTypes.NetworkFilter;

import java.util.Map;
import java.util.TreeMap;

/**
 * Entry point for the data the monitoring collects. Values are null while the engine is not
 * running.
 */
public class NetPerformData {

	private static NetPerformData instance = null;

	/**
	 * Which radio records a request takes into account.
	 */
	public enum RadioAccessTechnology {
		MOBILE_ONLY,
		MOBILE_AND_WIFI
	}

	private NetPerformData() {
	}

	public static synchronized NetPerformData getInstance() {
		if (instance == null) {
			instance = new NetPerformData();
		}
		return instance;
	}

	/**
	 * Percentage (0..100) of the connection tests of the last 30 days that did not fail, or null
	 * when there are none.
	 */
	public Double getDataCoverage() {
		MonitoringManager manager = MonitoringManager.getInstance();
		return manager != null ? manager.getPercentage(NetworkFilter.ALL) : null;
	}

	/**
	 * Requests the battery samples of the last days; the listener gets them on the UI thread.
	 *
	 * @return handle to cancel the request, or null while the engine is not running
	 */
	public DataRequest requestBatteryUsage(@NonNull final BatteryRequestListener listener, int days) {
		MonitoringManager manager = MonitoringManager.getInstance();
		if (manager == null) {
			return null;
		}
		return manager.getBatteryTraces(days, new MonitoringManager.BatteryTraceCallback() {
			@Override
			public void onResult(@NonNull TreeMap<Long, BatteryTraceEntry> traces) {
				TreeMap<Long, BatteryUsageInfo> map = new TreeMap<>();
				for (Map.Entry<Long, BatteryTraceEntry> entry : traces.entrySet()) {
					BatteryTraceEntry trace = entry.getValue();
					map.put(entry.getKey(), new BatteryUsageInfo()
							.setTimestamp(trace.getTimestamp())
							.setLevel(trace.getLevel())
							.setStatus(trace.getStatus())
							.setScale(trace.getScale()));
				}
				listener.onRequestFinished(map);
			}
		});
	}
}
