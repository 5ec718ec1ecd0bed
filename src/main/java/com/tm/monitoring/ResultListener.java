/*
 * Callbacks for updated call, SMS and data totals, keyed by limit id; DataSyncer syncs only when
 * the task queue holds at least one of these listeners.
 */
package com.tm.monitoring;

import com.tm.monitoring.calls.billing.CallAggregator;
import com.tm.monitoring.data.DailyUsageProvider;
import com.tm.traffic2.TrafficRequestFactory;

public interface ResultListener {
	void onCallCounterChanged(long limitId, CallAggregator.CallRecord records);

	void onSmsCounterChanged(long limitId, DailyUsageProvider.DayUsage records);

	void onDataCounterChanged(long limitId, TrafficRequestFactory.TrafficHistoryEntry records);
}
