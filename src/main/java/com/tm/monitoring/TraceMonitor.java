package com.tm.monitoring;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import com.tm.autotest.AutoTestEvent;
import com.tm.cell.CellData;
import com.tm.cell.CellSnapshot;
import com.tm.limit.LimitManager;
import com.tm.listener.CellListener;
import com.tm.monitoring.battery.BatteryTraceRecorder;
import com.tm.monitoring.feedback.CallbackList;
import com.tm.monitoring.feedback.IncidentManager;
import com.tm.monitoring.feedback.QualityRequester;
import com.tm.monitoring.feedback.QualityStore;
import com.tm.network.NetworkTypes.NetworkFilter;
import com.tm.network.probe.LocationTracker;
import com.tm.signal.SignalInfo;
import com.tm.system.SystemInfo;
import com.tm.traffic.LocationRecorder;
import com.tm.traffic.LocationTraffic;
import com.tm.traffic2.TotalTraffic;
import com.tm.traffic2.TrafficTrace2;
import com.tm.traffic2.UsageTracker;
import com.tm.util.DataStore;

import org.json.JSONObject;

import java.util.List;

/**
 * The running monitoring engine. It owns the trace sources of the core while monitoring is active
 * and collects their records for the upload message.
 */
public class TraceMonitor implements Handler.Callback, CellListener {

	private static final int MSG_QUALITY_RESPONSE = 19;
	private static final int MSG_STORE = 20;

	/**
	 * Interval in which the trace sources are written to the database.
	 */
	private static final long STORE_INTERVAL_MS = 15L * 60L * 1000L;

	public LocationTraffic wifiMonitor;

	private final Handler handler;
	private final UsageTracker activeTrace;
	private final TotalTraffic totalTraffic;
	private final LimitManager limitManager;
	private final DataSyncer dataSyncer = new DataSyncer();
	private final UsageMonitor usageMonitor = new UsageMonitor();
	private final MonitoringManager traceStore = new MonitoringManager();
	private final BatteryTraceRecorder backgroundMonitor;
	private final IncidentManager traceRecorder;
	private final LocationTracker connectionMonitor;
	private final QualityStore qualityStore = new QualityStore();
	private final CallbackList qualityCallbacks = new CallbackList();
	private long qualityTime;
	private boolean qualityPending;
	private SignalInfo lastSignal;
	private CellData lastCell;
	private final AutoTestLog autoTest = new AutoTestLog();
	private volatile boolean flushing;
	private int traceCount;
	private boolean flushRequested;

	TraceMonitor() {
		handler = new Handler(Looper.getMainLooper(), this);
		DataStore dataStore = CoreMediator.getUtilities();
		activeTrace = new TrafficTrace2();
		totalTraffic = new TotalTraffic(activeTrace);
		wifiMonitor = new LocationTraffic(activeTrace);
		limitManager = new LimitManager();
		backgroundMonitor = new BatteryTraceRecorder();
		traceRecorder = new IncidentManager(dataStore);
		connectionMonitor = new LocationTracker();
		qualityStore.loadFromStorage(CoreMediator.getContext());
	}

	void start() {
		CoreMediator.getInstance().getLocationTracker().register(this);
		CoreMediator.getInstance().getLocationTracker().register((CellListener) wifiMonitor);
		CoreMediator.getInstance().getLocationTracker().register((com.tm.listener.WifiListener) wifiMonitor);
		// the stored day totals and limits come back before the trace's first sample stores the
		// totals again and checks the limits
		totalTraffic.restore(CoreMediator.getUtilities());
		limitManager.reload();
		activeTrace.setListener(CoreMediator.getUtilities());
		handler.sendEmptyMessageDelayed(MSG_STORE, STORE_INTERVAL_MS);
	}

	void stop() {
		handler.removeCallbacksAndMessages(null);
		CoreMediator.getInstance().getLocationTracker().unregister(this);
		CoreMediator.getInstance().getLocationTracker().unregister((CellListener) wifiMonitor);
		CoreMediator.getInstance().getLocationTracker().unregister((com.tm.listener.WifiListener) wifiMonitor);
		connectionMonitor.stop();
		storeTraces();
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case MSG_QUALITY_RESPONSE:
				onQualityResponse((JSONObject) msg.obj);
				return true;
			case MSG_STORE:
				storeTraces();
				handler.sendEmptyMessageDelayed(MSG_STORE, STORE_INTERVAL_MS);
				return true;
			default:
				return false;
		}
	}

	/**
	 * Writes the trace sources that are ready to the database.
	 */
	private void storeTraces() {
		DataStore dataStore = CoreMediator.getUtilities();
		if (dataStore == null) {
			return;
		}
		try {
			if (activeTrace.isReady()) {
				activeTrace.writeToDb(dataStore);
				activeTrace.commit();
			}
			if (totalTraffic.isReady()) {
				totalTraffic.writeToDb(dataStore);
				totalTraffic.commit();
			}
			if (backgroundMonitor.isReady()) {
				backgroundMonitor.writeToDb(dataStore);
				backgroundMonitor.commit();
			}
		} catch (Exception e) {
			CoreMediator.reportException(e);
		}
	}

	// ---- cell listener

	@Override
	public void onSignalStrengthChanged(SignalInfo signal) {
		lastSignal = signal;
	}

	@Override
	public void onCellInfoChanged(CellSnapshot cellSnapshot) {
	}

	@Override
	public void onCellLocationChanged(CellData currentCell) {
		lastCell = currentCell;
	}

	void restartScanner() {
		CoreMediator.getInstance().getLocationTracker().unregister(this);
		CoreMediator.getInstance().getLocationTracker().register(this);
	}

	public SignalInfo getLastSignal() {
		return lastSignal;
	}

	/**
	 * Text of the last signal strength, or null before the first one.
	 */
	public String getCellText() {
		return lastSignal != null ? lastSignal.toLogString() : null;
	}

	public ServiceState getServiceState() {
		try {
			TelephonyManager tm = (TelephonyManager) CoreMediator.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			return tm != null ? tm.getServiceState() : null;
		} catch (SecurityException e) {
			return null;
		}
	}

	// ---- components

	public MonitoringManager getTraceStore() {
		return traceStore;
	}

	public LimitManager getLocationInfo() {
		return limitManager;
	}

	public BatteryTraceRecorder getBackgroundMonitor() {
		return backgroundMonitor;
	}

	public IncidentManager getTraceRecorder() {
		return traceRecorder;
	}

	public UsageTracker getActiveTrace() {
		return activeTrace;
	}

	public UsageTracker getTrafficTracker() {
		return activeTrace;
	}

	TotalTraffic getTotalTraffic() {
		return totalTraffic;
	}

	public UsageMonitor getUsageMonitor() {
		return usageMonitor;
	}

	public LocationRecorder getConnectionMonitor() {
		LocationRecorder recorder = connectionMonitor.getCollector();
		return recorder != null ? recorder : new LocationRecorder(null);
	}

	/**
	 * Installed packages by uid.
	 */
	public SparseArray<PackageInfo> getPackageInfos() {
		List<PackageInfo> packages = CoreMediator.getInstance().getCachedPackages();
		SparseArray<PackageInfo> result = new SparseArray<>(packages.size());
		for (PackageInfo info : packages) {
			if (info.applicationInfo != null) {
				result.put(info.applicationInfo.uid, info);
			}
		}
		return result;
	}

	// ---- connect tests

	public static int countAll(long since, NetworkFilter filter) {
		DataStore dataStore = CoreMediator.getUtilities();
		return dataStore != null ? dataStore.countConnectTests(since, filter) : 0;
	}

	public static int countFailures(long since, NetworkFilter filter) {
		DataStore dataStore = CoreMediator.getUtilities();
		return dataStore != null ? dataStore.countConnectTestFailures(since, filter) : 0;
	}

	// ---- network quality

	public QualityStore getBuffer() {
		return qualityStore;
	}

	/**
	 * Answers the listener from the stored quality values when they are younger than maxAgeMs,
	 * otherwise requests them from the server first.
	 */
	public void writeTraceEvent(QualityRequester.ResponseListener listener, long maxAgeMs) {
		long now = SystemInfo.getCurrentTimestamp();
		qualityCallbacks.addCallback(listener);
		if (qualityStore.hasData() && Math.abs(now - qualityTime) < maxAgeMs) {
			qualityCallbacks.dispatchResult(qualityStore);
		} else if (!qualityPending) {
			qualityPending = true;
			qualityStore.requestQuality(qualityCallbacks, handler, now);
		}
	}

	private void onQualityResponse(JSONObject response) {
		qualityPending = false;
		if (response != null && qualityStore.parseResponse(response)) {
			qualityTime = SystemInfo.getCurrentTimestamp();
			qualityStore.saveToStorage(response, CoreMediator.getContext());
			qualityCallbacks.dispatchResult(qualityStore);
		} else {
			qualityCallbacks.dispatchError();
		}
	}

	// ---- auto test

	public AutoTestLog getAutoTest() {
		return autoTest;
	}

	/**
	 * Call events seen while an auto test runs; they are added to the test result.
	 */
	public static class AutoTestLog {
		private final List<AutoTestEvent> events = new java.util.ArrayList<>();

		public synchronized void addEvent(AutoTestEvent event) {
			if (event != null) {
				events.add(event);
			}
		}

		public synchronized void appendResult(StringBuilder sb) {
			for (AutoTestEvent event : events) {
				sb.append(event.toString());
			}
			events.clear();
		}
	}

	// ---- usage and widgets

	/**
	 * Re-checks the limits and hands the usage sums to the widgets.
	 */
	public class UsageMonitor {

		/**
		 * Data usage changed.
		 */
		public void update() {
			limitManager.throttledDataCheck();
			dataSyncer.syncDataLimits(limitManager.getDataLimits());
		}

		/**
		 * SMS usage changed.
		 */
		public void requestUpdate() {
			limitManager.throttledSmsCheck();
			dataSyncer.syncSmsLimits(limitManager.getSmsLimits());
		}
	}

	public void getStatistics() {
		triggerWidgetUpdate();
	}

	public void triggerWidgetUpdate() {
		dataSyncer.syncDataLimits(limitManager.getDataLimits());
		dataSyncer.syncCallLimits(limitManager.getCallLimits());
		dataSyncer.syncSmsLimits(limitManager.getSmsLimits());
	}

	/**
	 * The traffic trace calls this when it has new usage, also while it is being stored: that
	 * nested call returns at once.
	 */
	public void flushUsage() {
		if (flushing) {
			return;
		}
		flushing = true;
		try {
			storeTraces();
		} finally {
			flushing = false;
		}
	}

	// ---- upload message

	/**
	 * Appends the pending records of the core to the upload message.
	 */
	public void appendTrace(StringBuilder sb) {
		CoreMediator.getInstance().appendPending(sb);
		CoreMediator.getSettings().appendReport(sb, SystemInfo.getCurrentTimestamp(), SystemInfo.getStatsCounterD());
	}

	public void appendTo(StringBuilder sb) {
		appendTrace(sb);
	}

	public void clearPending() {
		appendTrace(new StringBuilder());
		flushRequested = false;
	}

	public void incrementTraceCount() {
		traceCount++;
	}

	public void requestTraceFlush() {
		flushRequested = true;
		storeTraces();
	}
}
