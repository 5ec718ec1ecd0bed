/*
 * Recomputes usage for data, call and SMS limits and pushes each total to the task queue. Each
 * sync method first reads the queue's listeners and does nothing if there are none. It then
 * requests 40 days of records ending at today's end of day. When the records arrive, the callback
 * sums them over each limit's start–end window and delivers that sum under the limit's id, then
 * delivers a 30-day total under id -1. Only the data sync is throttled, and a static lock
 * serialises creating the requests.
 */
package com.tm.monitoring;

import com.tm.limit.CallLimit;
import com.tm.limit.DataLimit;
import com.tm.limit.Limit;
import com.tm.limit.SmsLimit;
import com.tm.monitoring.calls.billing.CallAggregator;
import com.tm.monitoring.data.DailyUsageProvider;
import com.tm.system.SystemInfo;
import com.tm.traffic2.TrafficRequestFactory;
import com.tm.util.DateHelper;

import java.util.List;

public class DataSyncer {
    /**
     * Static, so it is shared by every DataSyncer instance, not only this one.
     */
    private static final Object lock = new Object();

    /**
     * Minimum gap in milliseconds between data-limit syncs; call and SMS syncs ignore it.
     */
    private long syncIntervalMs = 30000;
    private long lastSyncTime = 0;
    /**
     * Overwritten by each sync method on entry and used only for the empty check.
     */
    private List<ResultListener> listeners;

    void syncDataLimits(final List<DataLimit> dataLimits) {
        listeners = CoreMediator.getTaskQueue().getListeners();
        if (listeners == null || listeners.isEmpty()) {
            return;
        }
        long time = SystemInfo.getCurrentTimestamp();
        // Math.abs means a clock set backwards also triggers a sync. With lastSyncTime 100000 and
        // time 125000, the gap of 25000 is not over 30000, so nothing is requested.
        if(Math.abs(time - lastSyncTime) > syncIntervalMs) {
            // Updated before the request is made, so a request that throws still blocks retries
            // for the interval.
            lastSyncTime = time;
            synchronized (lock) {
                final TrafficRequestFactory factory = TrafficRequestFactory.getInstance();
                TrafficRequestFactory.HistoryListener listener = new TrafficRequestFactory.HistoryListener() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onResult(List<TrafficRequestFactory.TrafficHistoryEntry> entries) {
                        if (dataLimits != null && !dataLimits.isEmpty()) {
                            for (Limit limit : dataLimits) {
                                // Each limit gets its own sum from the shared 40-day history, so
                                // overlapping limits are both counted in full.
                                TrafficRequestFactory.TrafficHistoryEntry data = factory.sumHistory(entries, limit.getStartTime(), limit.getEndTime());
                                deliver(limit.getId(), data);
                            }
                        }
                        // the last 30 days, not bound to a limit
                        long time = DateHelper.getEndOfDay(SystemInfo.getCurrentTimestamp());
                        // 2592000000 ms is 30 × 86400000, i.e. thirty days back from the end of
                        // today.
                        deliver(-1L, factory.sumHistory(entries, time - 2592000000L, time));
                    }

                    private void deliver(long id, TrafficRequestFactory.TrafficHistoryEntry result) {
                        CoreMediator.getTaskQueue().deliverResult(id, result);
                    }

                };
                // request the last 40 days
                long end = DateHelper.getEndOfDay(SystemInfo.getCurrentTimestamp());
                // 3456000000 ms is 40 days; limit windows can only be summed from records inside
                // this span.
                factory.createHistoryRequest(listener, end - 3456000000L, end);
            }
        }
    }

    void syncCallLimits(final List<CallLimit> callLimits) {
        listeners = CoreMediator.getTaskQueue().getListeners();
        if (listeners == null || listeners.isEmpty()) {
            return;
        }
        synchronized (lock) {
            final CallAggregator aggregator = new CallAggregator();
            CallAggregator.CallListener listener = new CallAggregator.CallListener() {

                @Override
                public void onStart() {
                }

                @Override
                public void onResult(List<CallAggregator.CallRecord> callsData) {
                    if (callLimits != null && !callLimits.isEmpty()) {
                        for (Limit limit : callLimits) {
                            CallAggregator.CallRecord records = aggregator.aggregate(callsData, limit.getStartTime(), limit.getEndTime());
                            deliver(limit.getId(), records);
                        }
                    }
                    // the last 30 days, not bound to a limit
                    long time = DateHelper.getEndOfDay(SystemInfo.getCurrentTimestamp());
                    deliver(-1L, aggregator.aggregate(callsData, time - 2592000000L, time));
                }

                private void deliver(long id, CallAggregator.CallRecord result) {
                    CoreMediator.getTaskQueue().deliverResult(id, result);
                }

            };
            // request the last 40 days
            long end = DateHelper.getEndOfDay(SystemInfo.getCurrentTimestamp());
            // The billing passed is the counter of the first call limit only, or null when there
            // are no call limits; every limit then reuses the same fetched records.
            aggregator.requestCallRecords(listener, end - 3456000000L, end, callLimits != null && !callLimits.isEmpty() ? callLimits.get(0).getCounter() : null);
        }
    }

    void syncSmsLimits(final List<SmsLimit> smsLimits) {
        listeners = CoreMediator.getTaskQueue().getListeners();
        if (listeners == null || listeners.isEmpty()) {
            return;
        }
        synchronized (lock) {
            final DailyUsageProvider provider = new DailyUsageProvider();
            DailyUsageProvider.UsageListener listener = new DailyUsageProvider.UsageListener() {

                @Override
                public void onStart() {
                }

                @Override
                public void onComplete(List<DailyUsageProvider.DayUsage> smsData) {
                    if (smsLimits != null && !smsLimits.isEmpty()) {
                        for (Limit limit : smsLimits) {
                            DailyUsageProvider.DayUsage data = provider.sumInRange(smsData, limit.getStartTime(), limit.getEndTime());
                            deliver(limit.getId(), data);
                        }
                    }
                    // the last 30 days, not bound to a limit
                    long time = DateHelper.getEndOfDay(SystemInfo.getCurrentTimestamp());
                    // Same -1 convention as the data and call syncs, here applied to daily SMS
                    // usage.
                    deliver(-1L, provider.sumInRange(smsData, time - 2592000000L, time));
                }

                private void deliver(long id, DailyUsageProvider.DayUsage result) {
                    CoreMediator.getTaskQueue().deliverResult(id, result);
                }

            };
            // request the last 40 days
            long end = DateHelper.getEndOfDay(SystemInfo.getCurrentTimestamp());
            provider.requestDailyUsage(listener, end - 3456000000L, end);
        }
    }

}
