/*
 * Exposes monitoring results to the host app through one lazily created shared instance: coverage,
 * call statistics, daily data and call-duration histories, per-app traffic rankings and battery
 * history. It also resets the monitor's counters on request. Most public methods first check
 * isDataExportEnabled and return null when it fails; that check combines a remote kill switch, the
 * service state and an export flag read once from settings when the instance is built. Synchronous
 * getters read DataProvider, Monitor or the usage store directly, while request* methods start
 * asynchronous queries and hand the results to a listener as timestamp-keyed TreeMaps or ranked
 * app maps. The deprecated 30-day array getters reuse those requests, block up to two seconds on
 * the returned future and flatten the map into rows.
 */
package com.tm.corelib;

import android.content.Context;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tm.config.MonitorSettings;
import com.tm.config.PermissionChecker;
import com.tm.corelib.data.BatteryRequestListener;
import com.tm.corelib.data.BatteryUsageInfo;
import com.tm.corelib.data.DataRequestListener;
import com.tm.coverage.CoverageInfo;
import com.tm.device.DeviceUtil;
import com.tm.format.ValueFormatter;
import com.tm.monitoring.DataProvider;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.TMService;
import com.tm.monitoring.Tracker;
import com.tm.monitoring.battery.BatteryRecord;
import com.tm.monitoring.calls.CallQuery;
import com.tm.monitoring.calls.CallRequestOptions;
import com.tm.network.NetworkUtil;
import com.tm.usage.AppTraffic;
import com.tm.usage.UsageQuery;
import com.tm.usage.UsageStore;
import com.tm.usage.UsageSummary;
import com.tm.util.CoreRequestFuture;
import com.tm.util.TimeUtil;
import com.tm.util.perf.PerfLogger;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * Callers reach this class only through getInstance, since the constructor is private; the private
 * helpers are invoked through the static instance field, which is this same object.
 */
public class RODataMediator {

	/**
	 * Built on the first getInstance call and kept afterwards; nothing in this class ever clears
	 * it.
	 */
	private static RODataMediator instance = null;
	/**
	 * Snapshot of the settings' export flag taken in the constructor; because the boolean is
	 * copied, later changes to the settings do not reach this instance.
	 */
	private boolean exportEnabled;

	/**
	 * Monitor.getSettings() must already return settings when the first instance is built, since
	 * the flag is read from it immediately.
	 */
	private RODataMediator() {
        exportEnabled = Monitor.getSettings().isDataExportEnabled();
    }

    /**
     * Export is allowed only when all three hold: the core library is not disabled remotely,
     * TMService reports itself active, and the cached settings flag is true. The remote and
     * service checks are re-evaluated on every call, unlike exportEnabled.
     */
    public boolean isDataExportEnabled() {
        return !ROContext.isCoreLibDisabledRemotely() && TMService.isActive() && exportEnabled;
    }

	/**
	 * Lazy creation guarded by a plain null check: the first call builds the instance and every
	 * later call returns that same object.
	 */
	public static RODataMediator getInstance() {
		if (instance == null) {
			instance = new RODataMediator();
		}
		return instance;
	}

	/**
	 * Returns the data coverage over all network types, passed through
	 * ValueFormatter.formatCoverage, or null when export is disabled. With no DataProvider
	 * instance a null coverage is handed to the formatter, so the result then depends on
	 * formatCoverage.
	 */
	@Nullable
	public Double getDataCoverage() {

		long start = PerfLogger.now();
		try {
            if (!isDataExportEnabled()) {
                return null;
            }

			Double coverage = null;
			if (exportEnabled) {
				DataProvider dataProvider = DataProvider.getInstance();
				if (dataProvider != null) {
					coverage = dataProvider.getDataCoverage(NetworkUtil.NetworkType.ALL);
				}

			}

            return ValueFormatter.getInstance().formatCoverage(coverage);
        } finally {
            // Runs on every exit path, including the early null return, so rejected calls are
            // timed too; the same pattern closes each public data and reset method.
            PerfLogger.log("RODataMediator", "getDataCoverage", start, PerfLogger.now());
        }
    }

    /**
     * Returns the monitor's CoverageInfo network coverage without formatting, or null when export
     * is disabled or the monitor holds no coverage info.
     */
    @Nullable
    public Double getNetworkCoverage() {

        long start = PerfLogger.now();
        try {
            if (!isDataExportEnabled()) {
                return null;
            }

            Double networkCoverage = null;
            CoverageInfo coverageInfo;
            coverageInfo = Monitor.getInstance().getCoverageInfo();
            if ((exportEnabled) && (coverageInfo != null)) {
                networkCoverage = coverageInfo.getNetworkCoverage();
            }

            return networkCoverage;
        } finally {
            PerfLogger.log("RODataMediator", "getNetworkCoverage", start, PerfLogger.now());
        }
    }

	/**
	 *
	 * @return 0..100 (percent) of successful calls in the last 30 days,
	 *         or null if no call was made
	 */
    @Nullable
	public Double getCallSuccessRatio() {

        long start = PerfLogger.now();
        try {
            if (!isDataExportEnabled()) {
                return null;
            }

            Double successRatio = null;
            long now = DeviceUtil.currentTimeMillis();
            DataProvider dataProvider = DataProvider.getInstance();
            // The stats window is [now − 30 days, now] on the device clock, not aligned to a day
            // boundary; 2,592,000,000 ms is 30 × 86,400,000 ms. With no DataProvider the stats
            // stay null and the method returns null.
            int[] lastCallInfo = dataProvider != null ? dataProvider.getCallStats(now - 2592000000L, now) : null;

            if (exportEnabled && lastCallInfo != null) {
                // Entries 0 and 3 of the stats array are summed as the call total, entries 2 and 5
                // as the failed calls.
                int totalCalls = lastCallInfo[0] + lastCallInfo[3];
                int failedCalls = lastCallInfo[2] + lastCallInfo[5];
                // A zero total leaves the ratio null, which also keeps the division below from
                // dividing by zero.
                if (totalCalls != 0) {
                    // Integer division truncates before the subtraction from 100, so the ratio is
                    // rounded up to a whole percent: 8 calls with 3 failed gives 300 / 8 = 37,
                    // then 100 − 37 = 63.0 instead of 62.5.
                    successRatio = (double) (100 - (failedCalls * 100) / totalCalls);
                }
            }

            return successRatio;
        } finally {
            PerfLogger.log("RODataMediator", "getCallSuccessRatio", start, PerfLogger.now());
        }
	}

    /**
     * @return data transmitted over the Mobile network
     * in the last 30 days for each day. It is
     * array[day][data]
     */
    @Deprecated
    @Nullable
    public long[][] getDataUsageMobilePast30Days() {
        // Blocking variant of requestDataUsageMobilePast30Days: the listener passed in does
        // nothing, and the raw usage records are read from the request's future instead, waiting
        // at most 2000 ms.
        long start = PerfLogger.now();
        try {
            long[][] dataUsageMobilePast30Days = null;
            try {
                //noinspection unchecked,ConstantConditions
                List<UsageQuery.Record> usageRecordList = (List<UsageQuery.Record>) ((CoreRequestFuture) requestDataUsageMobilePast30Days(new DataRequestListener() {
                    @Override
                    public void onRequestFinished(TreeMap<Long, Long> dataUsageTreeMap) {
                        // no impl
                    }
                })).getFuture().get(2000, TimeUnit.MILLISECONDS);
                // Records are keyed by timestamp with their mobile traffic, so a later record with
                // the same timestamp replaces an earlier one and the map is ordered by time.
                TreeMap<Long, Long> dataUsageWifiPast30Days = new TreeMap<>();
                if (usageRecordList != null && !usageRecordList.isEmpty()) {
                    for (UsageQuery.Record record : usageRecordList) {
                        dataUsageWifiPast30Days.put(record.getTimestamp(), record.getTraffic().getMobile());
                    }
                }
                // An empty or missing record list produces an empty map, which toLongArray turns
                // into null rather than an empty array.
                dataUsageMobilePast30Days = toLongArray(dataUsageWifiPast30Days);
            } catch (Exception e) {
                Monitor.logException(e);
            }
            return dataUsageMobilePast30Days;
        } finally {
            PerfLogger.log("RODataMediator", "getDataUsageMobilePast30Days", start, PerfLogger.now());
        }
    }

    /**
     * Flattens the map into rows of {timestamp, value} in ascending timestamp order; keySet and
     * values iterate in the same order, so index i of both arrays belongs to one entry. Example:
     * {1000→5, 2000→7} becomes [[1000, 5], [2000, 7]]. A null or empty map yields null.
     */
    @Nullable
    private long[][] toLongArray(TreeMap<Long, Long> dataUsageWifiPast30Days) {
        long[][] dataUsage = null;
        if (dataUsageWifiPast30Days != null && dataUsageWifiPast30Days.size() > 0) {
            dataUsage = new long[dataUsageWifiPast30Days.size()][2];
            Object[] keysTS = dataUsageWifiPast30Days.keySet().toArray();
            Object[] valuesKb = dataUsageWifiPast30Days.values().toArray();
            for (int i = 0; i < dataUsage.length; i++) {
                dataUsage[i][0] = (long) keysTS[i];
                dataUsage[i][1] = (long) valuesKb[i];
            }
        }
        return dataUsage;
    }

    /**
     * Requests the data transmitted over the Mobile network
     * in the last 30 days for each day.
     */
    @SuppressWarnings("unused")
    @Nullable
    public AsyncCoreRequest requestDataUsageMobilePast30Days(@NonNull final DataRequestListener requestListener) throws ROException {
        // Returns null without calling the listener when export is disabled; otherwise delegates
        // to requestDataUsage for mobile traffic, which throws ROException for a null listener.
        long start = PerfLogger.now();
        try {
            if (!isDataExportEnabled()) {
                return null;
            }

            return requestDataUsage(requestListener, true /*isMobile*/);
        } finally {
            PerfLogger.log("RODataMediator", "requestDataUsageMobilePast30Days", start, PerfLogger.now());
        }
    }

    /**
     * @return data transmitted over the WiFi network
     * in the last 30 days for each day. It is
     * array[day][data]
     */

    @Nullable
    @Deprecated
    public long[][] getDataUsageWifiPast30Days() {
        // Same blocking pattern as the mobile variant, waiting at most 2000 ms, but each record
        // contributes its WiFi traffic.
        long start = PerfLogger.now();
        try {
            long[][] dataUsageWifiPast30Days = null;
            try {
                //noinspection unchecked,ConstantConditions
                List<UsageQuery.Record> usageRecordList = (List<UsageQuery.Record>) ((CoreRequestFuture) requestDataUsageWifiPast30Days(new DataRequestListener() {
                    @Override
                    public void onRequestFinished(TreeMap<Long, Long> dataUsageTreeMap) {
                        // no impl
                    }
                })).getFuture().get(2000, TimeUnit.MILLISECONDS);
                TreeMap<Long, Long> dataUsageMap = new TreeMap<>();
                if (usageRecordList != null && !usageRecordList.isEmpty()) {
                    for (UsageQuery.Record record : usageRecordList) {
                        dataUsageMap.put(record.getTimestamp(), record.getTraffic().getWifi());
                    }
                }
                dataUsageWifiPast30Days = toLongArray(dataUsageMap);
            } catch (Exception e) {
                Monitor.logException(e);
            }
            return dataUsageWifiPast30Days;
        } finally {
            PerfLogger.log("RODataMediator", "getDataUsageWifiPast30Days", start, PerfLogger.now());
        }
    }

    /**
     * Requests the data transmitted over the WiFi network
     * in the last 30 days for each day.
     */
    @SuppressWarnings("unused")
    @Nullable
    public AsyncCoreRequest requestDataUsageWifiPast30Days(@NonNull final DataRequestListener requestListener) throws ROException {
        // WiFi counterpart of requestDataUsageMobilePast30Days, with the same null return when
        // export is disabled.
        long start = PerfLogger.now();
        try {
            if (!isDataExportEnabled()) {
                return null;
            }
            return requestDataUsage(requestListener, false /*isMobile*/);
        } finally {
            PerfLogger.log("RODataMediator", "requestDataUsageWifiPast30Days", start, PerfLogger.now());
        }
    }

    /**
     * Asks DataProvider for usage records over a 30-day window and gives the listener a
     * timestamp-to-traffic map holding either the mobile or the WiFi share, chosen by isMobile.
     * Throws ROException for a null listener and returns null when DataProvider has no instance.
     */
    private AsyncCoreRequest requestDataUsage(@NonNull final DataRequestListener requestListener, final boolean isMobile) throws ROException {
        AsyncCoreRequest requestFuture;
        if (requestListener == null) {
            throw new ROException("DataRequestListener must not be null");
        }
        DataProvider dataProvider = DataProvider.getInstance();
        if (dataProvider == null) {
            requestFuture = null;
        } else {
            // The window ends at the end of the current day, so today is included; the start lies
            // 2,592,000,000 ms (30 days) before that end.
            long toTimestamp = TimeUtil.endOfDay(DeviceUtil.currentTimeMillis());
            long fromTimestamp = Math.abs(toTimestamp - 2592000000L);
            requestFuture = dataProvider.requestDataUsage(new UsageQuery.Listener() {
                @Override
                public void onResult(List<UsageQuery.Record> list) {
                    // A null or empty result still produces a callback with an empty map, so the
                    // listener is notified even when nothing was recorded.
                    TreeMap<Long, Long> usageMap = new TreeMap<>();
                    if (list != null && !list.isEmpty()) {
                        for (UsageQuery.Record record : list) {
                            if (isMobile) {
                                usageMap.put(record.getTimestamp(), record.getTraffic().getMobile());
                            } else {
                                usageMap.put(record.getTimestamp(), record.getTraffic().getWifi());
                            }
                        }
                    }
                    if (requestListener != null) {
                        requestListener.onRequestFinished(usageMap);
                    }
                }

                @Override
                public void onError() {
                }
            }, fromTimestamp, toTimestamp);
        }
        return requestFuture;
    }

    /**
     * @return array of outgoing call duration in the last 30 days for each day. It is
     * array[day][duration]
     */
    @Nullable
    @Deprecated
    public long[][] getCallDurationOutgoingPast30Days() {
        // Blocking variant of requestCallDurationOutgoingPast30Days: waits at most 2000 ms on the
        // request's future, which must yield CallQuery records, and keeps each record's outgoing
        // duration keyed by timestamp. Any exception is logged and null returned.
        long start = PerfLogger.now();
        try {
            long[][] callDurationOutgoing = null;
            try {
                //noinspection unchecked,ConstantConditions
                List<CallQuery.Record> usageRecordList = (List<CallQuery.Record>) ((CoreRequestFuture) requestCallDurationOutgoingPast30Days(new DataRequestListener() {
                    @Override
                    public void onRequestFinished(TreeMap<Long, Long> dataUsageTreeMap) {
                        // no impl
                    }
                })).getFuture().get(2000, TimeUnit.MILLISECONDS);
                TreeMap<Long, Long> callDurationIncoming = new TreeMap<>();
                if (usageRecordList != null && !usageRecordList.isEmpty()) {
                    for (CallQuery.Record callRecord : usageRecordList) {
                        callDurationIncoming.put(callRecord.getTimestamp(), callRecord.getOutgoing().getDuration());
                    }
                }
                callDurationOutgoing = toLongArray(callDurationIncoming);
            } catch (Exception e) {
                Monitor.logException(e);
            }
            return callDurationOutgoing;
        } finally {
            PerfLogger.log("RODataMediator", "getCallDurationOutgoingPast30Days", start, PerfLogger.now());
        }
    }

    /**
     * @return The distribution of incoming call durations over the Mobile Network in the last 30 days for each day.
     */
    @Deprecated
    @Nullable
    public long[][] getCallDurationIncomingPast30Days() {
        // Mirror of the outgoing variant that keeps each record's incoming duration; the same 2000
        // ms wait and null-on-exception rule apply.
        long start = PerfLogger.now();
        try {
            long[][] callDurationIncoming = null;
            try {
                //noinspection unchecked,ConstantConditions
                List<CallQuery.Record> usageRecordList = (List<CallQuery.Record>) ((CoreRequestFuture) requestCallDurationIncomingPast30Days(new DataRequestListener() {
                    @Override
                    public void onRequestFinished(TreeMap<Long, Long> dataUsageTreeMap) {
                        // no impl
                    }
                })).getFuture().get(2000, TimeUnit.MILLISECONDS);
                TreeMap<Long, Long> callDurationMap = new TreeMap<>();
                if (usageRecordList != null && !usageRecordList.isEmpty()) {
                    for (CallQuery.Record callRecord : usageRecordList) {
                        callDurationMap.put(callRecord.getTimestamp(), callRecord.getIncoming().getDuration());
                    }
                }
                callDurationIncoming = toLongArray(callDurationMap);
            } catch (Exception e) {
                Monitor.logException(e);
            }
            return callDurationIncoming;
        } finally {
            PerfLogger.log("RODataMediator", "getCallDurationIncomingPast30Days", start, PerfLogger.now());
        }
    }

    /**
     * Requests the distribution of outgoing call durations over the Mobile network in the last 30 days for each day.
     */
    @SuppressWarnings("unused")
    @Nullable
    public AsyncCoreRequest requestCallDurationOutgoingPast30Days(DataRequestListener requestListener) throws ROException {
        // Returns null when export is disabled; otherwise the listener, unchecked here, goes to
        // requestCallDuration, which throws ROException if it is null.
        long start = PerfLogger.now();
        try {
            if (!isDataExportEnabled()) {
                return null;
            }
            return requestCallDuration(requestListener, true /*outgoing*/);
        } finally {
            PerfLogger.log("RODataMediator", "requestCallDurationOutgoingPast30Days", start, PerfLogger.now());
        }
    }

    /**
     * Requests the distribution of incoming call durations over the Mobile Network in the last 30 days for each day.
     */
    @SuppressWarnings("unused")
    @Nullable
    public AsyncCoreRequest requestCallDurationIncomingPast30Days(DataRequestListener requestListener) throws ROException {
        long start = PerfLogger.now();
        try {
            if (!isDataExportEnabled()) {
                return null;
            }
            return requestCallDuration(requestListener, false /*outgoing*/);
        } finally {
            PerfLogger.log("RODataMediator", "requestCallDurationIncomingPast30Days", start, PerfLogger.now());
        }
    }

    /**
     * Same shape as requestDataUsage, but queries call records over the same 30-day window ending
     * at the end of today with default CallRequestOptions, and reports the outgoing or incoming
     * duration per timestamp depending on outGoing.
     */
    @Nullable
    private AsyncCoreRequest requestCallDuration(@NonNull final DataRequestListener requestListener, final boolean outGoing) throws ROException {
        AsyncCoreRequest requestFuture;
        if (requestListener == null) {
            throw new ROException("DataRequestListener must not be null");
        }
        DataProvider dataProvider = DataProvider.getInstance();
        if (dataProvider == null) {
            requestFuture = null;
        } else {
            long toTimestamp = TimeUtil.endOfDay(DeviceUtil.currentTimeMillis());
            long fromTimestamp = Math.abs(toTimestamp - 2592000000L);
            requestFuture = dataProvider.requestCallDuration(new CallQuery.Listener() {
                @Override
                public void onResult(List<CallQuery.Record> list) {
                    // A null or empty list still reaches the listener as an empty map.
                    TreeMap<Long, Long> callDurationMap = new TreeMap<>();
                    if (list != null && !list.isEmpty()) {
                        for (CallQuery.Record record : list) {
                            if (outGoing) {
                                callDurationMap.put(record.getTimestamp(), record.getOutgoing().getDuration());
                            } else {
                                callDurationMap.put(record.getTimestamp(), record.getIncoming().getDuration());
                            }
                        }
                    }
                    if (requestListener != null) {
                        requestListener.onRequestFinished(callDurationMap);
                    }
                }

                @Override
                public void onError() {
                }
            }, fromTimestamp, toTimestamp, new CallRequestOptions());
        }
        return requestFuture;
    }

	/**
	 *
	 * @return the day call duration outgoing
	 */
    @Nullable
	public Integer getCallDurationOutgoingToday() {
        // Returns today's outgoing call duration, or null when export is disabled, DataProvider is
        // missing or it returns no stats for the day.
        long start = PerfLogger.now();
        try {
            if (!isDataExportEnabled()) {
                return null;
            }
            return instance.getTodayCallDurationOutgoing();
        } finally {
            PerfLogger.log("RODataMediator", "getCallDurationOutgoingToday", start, PerfLogger.now());
        }
	}

    @Nullable
	private Integer getTodayCallDurationOutgoing() {
		Integer callDurationOutgoingToday = null;
		if (exportEnabled) {
			long currentTimeMillis = DeviceUtil.currentTimeMillis();
			long startOfTheDay = TimeUtil.startOfDay(currentTimeMillis);
			DataProvider dataProvider = DataProvider.getInstance();
			// The day spans 86,400,000 ms (24 hours) from TimeUtil.startOfDay of the current
			// device time.
			int[] callStats = dataProvider != null ? dataProvider.getCallStats(startOfTheDay, startOfTheDay + 86400000L) : null;
			// Entry 1 of the stats array is taken as the outgoing duration; the conditional boxes
			// it to Integer, so a null stats array yields null rather than an exception.
			callDurationOutgoingToday = callStats != null ? callStats[1] : null;
		}
		return callDurationOutgoingToday;
	}

    /**
     *
     * @return transmitted data over the Mobile network today
     */
	@Nullable
	public Long getDataUsageMobileToday() {
        // Delegates through the static instance, which is this same object once getInstance has
        // run.
        long start = PerfLogger.now();
        try {
            if (!isDataExportEnabled()) {
                return null;
            }
            return instance.getTodayDataUsageMobile();
        } finally {
            PerfLogger.log("RODataMediator", "getDataUsageMobileToday", start, PerfLogger.now());
        }
	}

	/**
	 * Sums mobile received and transmitted traffic for today and passes it through
	 * formatMobileUsage. Returns null if export is off, no tracker is registered or the store has
	 * no summary for the window.
	 */
	@Nullable
	private Long getTodayDataUsageMobile() {
		Long dataUsageMobileToday = null;
		Monitor monitor = Monitor.getInstance();
		Tracker tracker = Monitor.getTracker();
		if (exportEnabled && tracker != null) {
			// The traffic stats update and the store refresh run on every call, before the summary
			// is read.
			monitor.updateTrafficStats();
			UsageStore usageStore = monitor.getUsageStore();
			usageStore.refresh();
			long now = DeviceUtil.currentTimeMillis();
			long startOfTheDay = TimeUtil.startOfDay(now);
			// Summary window: 24 hours from the start of today.
			UsageSummary summary = usageStore.getSummary(startOfTheDay, startOfTheDay + 86400000L);
			if (summary != null) {
				dataUsageMobileToday = ValueFormatter.getInstance().formatMobileUsage(summary.mobileRx + summary.mobileTx);
			}
		}
		return dataUsageMobileToday;
	}

	/**
	 *
	 * @return transmitted data over the WiFi network today
	 */
	@Nullable
	public Long getDataUsageWifiToday() {
        long start = PerfLogger.now();
        try {
            if (!isDataExportEnabled()) {
                return null;
            }

            return instance.getTodayDataUsageWifi();
        } finally {
            PerfLogger.log("RODataMediator", "getDataUsageWifiToday", start, PerfLogger.now());
        }
    }

	/**
	 * Same steps as the mobile variant, but it also requires a monitor instance and sums WiFi
	 * received and transmitted traffic through formatWifiUsage.
	 */
	@Nullable
	private Long getTodayDataUsageWifi() {
		Long dataUsageWifiToday = null;
		Monitor monitor = Monitor.getInstance();
		Tracker tracker = Monitor.getTracker();
		if (exportEnabled && tracker != null && monitor != null) {
			monitor.updateTrafficStats();
			UsageStore usageStore = monitor.getUsageStore();
			usageStore.refresh();
			long now = DeviceUtil.currentTimeMillis();
			long startOfTheDay = TimeUtil.startOfDay(now);
			UsageSummary summary = usageStore.getSummary(startOfTheDay, startOfTheDay + 86400000L);
			if (summary != null) {
				dataUsageWifiToday = ValueFormatter.getInstance().formatWifiUsage(summary.wifiRx + summary.wifiTx);
			}
		}
		return dataUsageWifiToday;
	}

	/*
	 * resets all counters
	 */
	public void resetAllCounters() {
        // Only the remote-disable switch is checked here; unlike the data getters, resetting
        // requires neither an active service nor an enabled export flag.
        long start = PerfLogger.now();
        try {
            if (ROContext.isCoreLibDisabledRemotely()) {
                return;
            }

            instance.resetAll();
        } finally {
            PerfLogger.log("RODataMediator", "resetAllCounters", start, PerfLogger.now());
        }
	}

	/*
	 * resets all counters
	 */
	private void resetAll() {
		// With no monitor instance the reset silently does nothing.
		Monitor monitor = Monitor.getInstance();
		if (monitor != null) {
			monitor.resetAllCounters();
		}
	}

	/*
	 * resets the network counters
	 */
	public void resetNetworkCounters() {
        // Guarded like resetAllCounters: only a remote disable blocks it.
        long start = PerfLogger.now();
        try {
            if (ROContext.isCoreLibDisabledRemotely()) {
                return;
            }

            instance.resetNetwork();
        } finally {
            PerfLogger.log("RODataMediator", "resetNetworkCounters", start, PerfLogger.now());
        }
	}

	/*
	 * only resets the network counters
	 */
	private void resetNetwork() {
		// Resets the call, coverage, signal, cell, service and radio counters one after another;
		// with no monitor nothing happens.
		Monitor monitor = Monitor.getInstance();
		if (monitor != null) {
			monitor.resetCallCounters();
			monitor.resetCoverageCounters();
			monitor.resetSignalCounters();
			monitor.resetCellCounters();
			monitor.resetServiceCounters();
			monitor.resetRadioCounters();
		}
	}

	/**
	 * Returns true only when export is enabled, monitor settings exist, and app traffic or app
	 * stats is enabled; every other case returns false.
	 */
	@Deprecated
	public boolean isTopTenAppsAvailable() {
		boolean available = false;
		long start = PerfLogger.now();
		try {
			if (!isDataExportEnabled()) {
				return available;
			}
			MonitorSettings settings = Monitor.getSettings();
			if (settings != null) {
				if (!settings.isAppTrafficEnabled() && !settings.isAppStatsEnabled()) {
					return available;
				}
				available = true;
			}
		} finally {
			PerfLogger.log("RODataMediator", "isTopTenAppsAvailable", start, PerfLogger.now());
		}
		return available;
	}

	/**
	 * @param requestListener the top ten apps request listener
	 */
	@Deprecated
	@Nullable
	public AsyncCoreRequest getTopTenAppsMobile(final TopTenAppsRequestListener requestListener) {
        // Adapts the deprecated nested listener to the data-package listener and forwards both
        // callbacks unchanged. Uses the 30-day default, and since ROException is unchecked it can
        // still be thrown here by requestTopTenApps.
        long start = PerfLogger.now();
        try {
            return requestTopTenAppsMobile(new com.tm.corelib.data.TopTenAppsRequestListener() {
                @Override
                public void onRequestFinished(LinkedHashMap<String, Double> topTenAppsMobile) {
                    requestListener.onRequestFinished(topTenAppsMobile);
                }

                @Override
                public void onRequestFailed(TopTenRequestFailedReason reason) {
                    requestListener.onRequestFailed(reason);
                }
            });
        } finally {
            PerfLogger.log("RODataMediator", "getTopTenAppsMobile", start, PerfLogger.now());
        }
	}

	/**
	 * @param requestListener the top ten apps request listener
	 */
	@Deprecated
	@Nullable
	public AsyncCoreRequest getTopTenAppsWifi(final TopTenAppsRequestListener requestListener) {
        // WiFi counterpart of the adapter above, also over 30 days.
        long start = PerfLogger.now();
        try {
            return requestTopTenAppsWifi(new com.tm.corelib.data.TopTenAppsRequestListener() {
                @Override
                public void onRequestFinished(LinkedHashMap<String, Double> topTenAppsWifi) {
                    requestListener.onRequestFinished(topTenAppsWifi);
                }

                @Override
                public void onRequestFailed(TopTenRequestFailedReason reason) {
                    requestListener.onRequestFailed(reason);
                }
            });
        } finally {
            PerfLogger.log("RODataMediator", "getTopTenAppsWifi", start, PerfLogger.now());
        }
	}

	/**
	 * @param numberOfDays    the number of days to calc the transmitted data (1..40)
	 * @param requestListener the top ten apps request listener
     * @throws ROException if numberOfDays is not within the range of 1..40
	 */
	@Deprecated
	@Nullable
	public AsyncCoreRequest getTopTenAppsMobile(final int numberOfDays, final TopTenAppsRequestListener requestListener) throws ROException {
        // Passes numberOfDays through; values outside 1..40 make requestTopTenApps throw
        // ROException.
        long start = PerfLogger.now();
        try {
            return requestTopTenAppsMobile(numberOfDays, new com.tm.corelib.data.TopTenAppsRequestListener() {
                @Override
                public void onRequestFinished(LinkedHashMap<String, Double> topTenAppsMobile) {
                    requestListener.onRequestFinished(topTenAppsMobile);
                }

                @Override
                public void onRequestFailed(TopTenRequestFailedReason reason) {
                    requestListener.onRequestFailed(reason);
                }
            });
        } finally {
            PerfLogger.log("RODataMediator", "getTopTenAppsMobile(int)", start, PerfLogger.now());
        }
    }

	/**
	 * @param numberOfDays    the number of days to calc the transmitted data (1..40)
	 * @param requestListener the top ten apps request listener
	 */
	@Deprecated
	@Nullable
	public AsyncCoreRequest getTopTenAppsWifi(final int numberOfDays, final TopTenAppsRequestListener requestListener) {
        // The same range check applies to this WiFi variant, even though its signature declares no
        // exception, because ROException extends IllegalArgumentException.
        long start = PerfLogger.now();
        try {
            return requestTopTenAppsWifi(numberOfDays, new com.tm.corelib.data.TopTenAppsRequestListener() {
                @Override
                public void onRequestFinished(LinkedHashMap<String, Double> topTenAppsWifi) {
                    requestListener.onRequestFinished(topTenAppsWifi);
                }

                @Override
                public void onRequestFailed(TopTenRequestFailedReason reason) {
                    requestListener.onRequestFailed(reason);
                }
            });
        } finally {
            PerfLogger.log("RODataMediator", "getTopTenAppsWifi(int)", start, PerfLogger.now());
        }
    }

	/**
	 * @param requestListener the top ten apps request listener
	 */
    @SuppressWarnings({"WeakerAccess", "unused"})
	@Nullable
	public AsyncCoreRequest requestTopTenAppsMobile(final com.tm.corelib.data.TopTenAppsRequestListener requestListener) {
        // Fixed 30-day window for mobile traffic.
        long start = PerfLogger.now();
        try {
            return requestTopTenApps(requestListener, NetworkUtil.NetworkType.MOBILE, 30);
        } finally {
            PerfLogger.log("RODataMediator", "requestTopTenAppsMobile", start, PerfLogger.now());
        }
    }

	/**
	 * @param requestListener the top ten apps request listener
	 */
    @SuppressWarnings({"WeakerAccess", "unused"})
	@Nullable
	public AsyncCoreRequest requestTopTenAppsWifi(final com.tm.corelib.data.TopTenAppsRequestListener requestListener) {
        // Fixed 30-day window for WiFi traffic.
        long start = PerfLogger.now();
        try {
            return requestTopTenApps(requestListener, NetworkUtil.NetworkType.WIFI, 30);
        } finally {
            PerfLogger.log("RODataMediator", "requestTopTenAppsWifi", start, PerfLogger.now());
        }
    }

	/**
	 * @param numberOfDays    the number of days to calc the transmitted data (1..40)
	 * @param requestListener the top ten apps request listener
	 */
    @SuppressWarnings({"WeakerAccess", "unused"})
	@Nullable
	public AsyncCoreRequest requestTopTenAppsMobile(final int numberOfDays, final com.tm.corelib.data.TopTenAppsRequestListener requestListener) throws ROException {
        long start = PerfLogger.now();
        try {
            return requestTopTenApps(requestListener, NetworkUtil.NetworkType.MOBILE, numberOfDays);
        } finally {
            PerfLogger.log("RODataMediator", "requestTopTenAppsMobile(int)", start, PerfLogger.now());
        }
    }

	/**
	 * @param numberOfDays    the number of days to calc the transmitted data (1..40)
	 * @param requestListener the top ten apps request listener
	 */
    @SuppressWarnings({"WeakerAccess", "unused"})
	@Nullable
	public AsyncCoreRequest requestTopTenAppsWifi(final int numberOfDays, final com.tm.corelib.data.TopTenAppsRequestListener requestListener) {
        long start = PerfLogger.now();
        try {
            return requestTopTenApps(requestListener, NetworkUtil.NetworkType.WIFI, numberOfDays);
        } finally {
            PerfLogger.log("RODataMediator", "requestTopTenAppsWifi(int)", start, PerfLogger.now());
        }
    }

    /**
     * Deprecated callback shape kept for the getTopTenApps* methods; their adapters forward into
     * it from the data-package listener.
     */
    @Deprecated
    @SuppressWarnings("WeakerAccess")
    public interface TopTenAppsRequestListener {

		/**
		 * Receives the ranked map; a LinkedHashMap iterates in the order the sorter inserted its
		 * entries.
		 */
		@MainThread
		void onRequestFinished(LinkedHashMap<String, Double> topTenApps);

		/**
		 * Called with a reason when the request is refused or the usage query reports an error.
		 */
		@MainThread
		void onRequestFailed(TopTenRequestFailedReason reason);
	}

	/**
	 * Queries the top apps of the given network type, if the usage access permission allows it.
	 */
	@Nullable
	private AsyncCoreRequest requestTopTenApps(final com.tm.corelib.data.TopTenAppsRequestListener requestListener, final NetworkUtil.NetworkType type, final int numberOfDays) throws ROException {
		// Refuses the request when the library is disabled remotely, the core is not active,
		// export is off or the listener is null. A non-null listener first gets
		// onRequestFailed(UNKNOWN) and the call then still throws, so the caller sees both the
		// callback and the exception.
		if (ROContext.isCoreLibDisabledRemotely() || !ROContext.isCoreActive() || !exportEnabled || requestListener == null) {
			if (requestListener != null) {
                requestListener.onRequestFailed(TopTenRequestFailedReason.UNKNOWN);
                throw new ROException("please check that the CoreLib is not disabled remotely and the service is running");
			}
            throw new ROException("no context listener initialized");
		}

        // Checked only after the state checks pass; a value out of range throws without notifying
        // the listener.
        if (numberOfDays < 1  || numberOfDays > 40) {
            throw new ROException("the valid range for the parameter numberOfDays is 1..40");
        }


        long to = TimeUtil.endOfDay(DeviceUtil.currentTimeMillis());
        // The window ends at the end of today and reaches back whole days: for numberOfDays = 7 it
        // starts 7 × 86,400,000 = 604,800,000 ms earlier. The long literal makes the product a
        // long, so 40 days (3,456,000,000 ms) does not overflow int.
        long from = to - (numberOfDays * 86400000L);

        UsageQuery.TopAppsListener topAppsListener = new UsageQuery.TopAppsListener() {
            @Override
            public void onResult(List<AppTraffic> appTraffics) {
                LinkedHashMap<String, Double> topApps = new LinkedHashMap<>();
                if (appTraffics != null && !appTraffics.isEmpty()) {
                    // The queue orders apps with a comparator built for the requested network
                    // type; toTopApps then turns the queue and the total into the ranked map.
                    TopTenAppsSorter.ValueComparator bvc = new TopTenAppsSorter.ValueComparator(type);
                    PriorityQueue<AppTraffic> sortedtopApps = new PriorityQueue<>(appTraffics.size(), bvc);
                    long totalTraffic = 0;
                    // Entries of any type other than 1 go into the queue. The type-1 entry
                    // supplies the total as mobile bytes, WiFi bytes, or their sum for any other
                    // network type. If several type-1 entries arrive the last one wins; with none
                    // the total stays 0.
                    for (AppTraffic appTraffic : appTraffics) {
                        // an entry of type 1 holds the total traffic
                        if (appTraffic.getType() != 1) {
                            sortedtopApps.add(appTraffic);
                        } else if (type == NetworkUtil.NetworkType.MOBILE) {
                            totalTraffic = appTraffic.getMobileBytes();
                        } else if (type == NetworkUtil.NetworkType.WIFI) {
                            totalTraffic = appTraffic.getWifiBytes();
                        } else {
                            totalTraffic = appTraffic.getMobileBytes() + appTraffic.getWifiBytes();
                        }
                    }
                    // Null or empty input skips sorting, and the listener receives an empty map.
                    topApps = TopTenAppsSorter.toTopApps(sortedtopApps, totalTraffic, type);
                }

                requestListener.onRequestFinished(topApps);
            }

            // Errors are reported to the listener as UNKNOWN.
            @Override
            public void onError() {
                requestListener.onRequestFailed(TopTenRequestFailedReason.UNKNOWN);
            }
        };

        // If usage access is missing, isUsageAccessGranted has already told the listener why, and
        // no query is started, so the method returns null.
        boolean queryPossible = isUsageAccessGranted(requestListener);
        return queryPossible ? new UsageQuery().requestTopApps(topAppsListener, from, to) : null;
    }

    /**
     * Returns true without further checks when usage access is not required. Otherwise the
     * platform must support usage stats and the permission must be declared, or the listener gets
     * MISSING_USAGE_STATS_PERMISSIONS_MANIFEST. If it is declared but not granted in system
     * settings, the listener gets MISSING_USAGE_STATS_PERMISSIONS_SYSTEM_SETTINGS. Both failures
     * return false.
     */
    private boolean isUsageAccessGranted(@NonNull com.tm.corelib.data.TopTenAppsRequestListener requestListener) {
        boolean queryPossible = false;
        if (ROContext.isUsageAccessPermissionRequired()) {
            Context context = ROContext.getApplicationContext();
            if (PermissionChecker.isUsageStatsSupported() && PermissionChecker.isUsageStatsPermissionDeclared()) {
                queryPossible = PermissionChecker.hasUsageAccess(context);

                if (!queryPossible) {
                    requestListener.onRequestFailed(TopTenRequestFailedReason.MISSING_USAGE_STATS_PERMISSIONS_SYSTEM_SETTINGS);
                }
            } else {
                requestListener.onRequestFailed(TopTenRequestFailedReason.MISSING_USAGE_STATS_PERMISSIONS_MANIFEST);
            }
        } else {
            queryPossible = true;
        }
        return queryPossible;
    }

    /**
     * Requests the battery usage for the last given amount of days
     *
     * @param days     the amount of days (must be within the range of 1..7)
     * @param listener the result request listener
     */
    @SuppressWarnings({"unused"})
    @Nullable
    public AsyncCoreRequest requestBatteryUsage(final int days, @NonNull final BatteryRequestListener listener) throws ROException {
        // Disabled export returns null before the listener and the 1..7 day range are validated,
        // so invalid arguments throw only while export is enabled. A missing DataProvider also
        // returns null.
        long start = PerfLogger.now();
        try {
            if (!isDataExportEnabled()) {
                return null;
            }

            if (listener == null) {
                throw new ROException("Listener must not be null");
            }

            if (days < 1 || days > 7) {
                throw new ROException("The valid range for the parameter days is [1..7]");
            }

            DataProvider provider = DataProvider.getInstance();
            if (provider == null) {
                return null;
            }
            return provider.requestBatteryUsage(days, new DataProvider.BatteryCallback() {
                @Override
                public void onResult(@NonNull TreeMap<Long, BatteryRecord> batteryRecords) {
                    // Each BatteryRecord is copied field by field into a BatteryUsageInfo under
                    // the same key, so the listener gets the same timestamp order without the
                    // provider's record type.
                    TreeMap<Long, BatteryUsageInfo> map = new TreeMap<>();

                    for (Map.Entry<Long, BatteryRecord> entry : batteryRecords.entrySet()) {
                        BatteryRecord record = entry.getValue();
                        BatteryUsageInfo info = new BatteryUsageInfo()
                                .setTimestamp(record.getTimestamp())
                                .setLevel(record.getLevel())
                                .setStatus(record.getStatus())
                                .setScale(record.getScale());

                        map.put(entry.getKey(), info);
                    }

                    listener.onRequestFinished(map);
                }
            });
        } finally {
            PerfLogger.log("RODataMediator", "requestBatteryUsage", start, PerfLogger.now());
        }
    }

    /**
     * Reason why a top ten apps request failed.
     */
    @SuppressWarnings("unused, WeakerAccess")
    public enum TopTenRequestFailedReason {
        /**
         * Used by the state checks in requestTopTenApps and for errors reported by the usage
         * query.
         */
        UNKNOWN,
        /**
         * Usage stats are unsupported on the platform or the permission is not declared.
         */
        MISSING_USAGE_STATS_PERMISSIONS_MANIFEST,
        /**
         * The permission is declared, but usage access has not been granted in system settings.
         */
        MISSING_USAGE_STATS_PERMISSIONS_SYSTEM_SETTINGS,
    }
}
