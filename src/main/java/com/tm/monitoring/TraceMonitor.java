package com.tm.monitoring;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.os.Build;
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
import com.tm.listener.DataConnectionListener;
import com.tm.listener.PhoneStateEvents;
import com.tm.listener.PowerManagerListener;
import com.tm.listener.SessionListener;
import com.tm.listener.WifiListener;
import com.tm.monitoring.battery.BatteryTraceRecorder;
import com.tm.monitoring.feedback.CallbackList;
import com.tm.monitoring.feedback.IncidentManager;
import com.tm.monitoring.feedback.QualityRequester;
import com.tm.monitoring.feedback.QualityStore;
import com.tm.monitoring.scheduler.Scheduler;
import com.tm.network.NetworkTypes.NetworkFilter;
import com.tm.network.probe.LocationTracker;
import com.tm.signal.SignalInfo;
import com.tm.system.SystemInfo;
import com.tm.traffic.LocationRecorder;
import com.tm.traffic.IODetector;
import com.tm.traffic.LocationTraffic;
import com.tm.platform.ServiceLocator;
import com.tm.system.ConnectivityUtil;
import com.tm.traffic2.AppTrafficCollector;
import com.tm.traffic2.AppUsageTracker;
import com.tm.traffic2.DataConnectionTrace;
import com.tm.traffic2.DeviceStateTracker;
import com.tm.traffic2.NetworkEventTrace;
import com.tm.traffic2.RatTraceLog;
import com.tm.traffic2.RatTrafficMonitor;
import com.tm.traffic2.TrackerFactory;
import com.tm.sampling.TrafficSampler;
import com.tm.sampling.TrafficUsageTracker;
import com.tm.traffic2.TotalTraffic;
import com.tm.traffic2.TrafficTrace2;
import com.tm.traffic2.UsageTracker;
import com.tm.util.DataStore;
import com.tm.util.NetworkRequests;
import com.tm.util.ReportSettings;
import com.tm.util.Settable;
import com.tm.router.query.ProbeRequest;

import com.tm.history.QosTracker;
import com.tm.history.ServiceStateRecorder;
import com.tm.listener.RoamingListener;
import com.tm.monitoring.calls.CallManager;
import com.tm.monitoring.calls.billing.CallTracker;
import com.tm.monitoring.data.SmsUsageCollector;
import com.tm.platform.ServiceLocator;
import com.tm.platform.api.NetworkState;
import com.tm.roaming.RoamingDetector;
import com.tm.signal.SignalHistogramTrace;
import com.tm.traffic2.CellInfoCache;
import com.tm.wifi.Dataset;
import com.tm.util.DbSerializable;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The running monitoring engine. It owns the trace sources of the core while monitoring is active
 * and collects their records for the upload message.
 */
public class TraceMonitor implements Handler.Callback, CellListener {

	private static final int MSG_QUALITY_RESPONSE = 19;
	private static final int MSG_STORE = 20;
	private static final int MSG_SAMPLE = 31;
	private static final int MSG_COLLECT = 32;
	/**
	 * Result and end of a connection test (speedtest/task/HttpConnectTask).
	 */
	private static final int MSG_CONN_TEST_RESULT = 322;
	private static final int MSG_CONN_TEST_DONE = 911;

	/**
	 * Id of the periodic job that stores the traces also while the process sleeps.
	 */
	static final int JOB_STORE = 1;

	/**
	 * Interval in which the trace sources are written to the database.
	 */
	private static final long STORE_INTERVAL_MS = 15L * 60L * 1000L;

	/**
	 * Interval in which the traffic counters are read into the traces.
	 */
	private static final long SAMPLE_INTERVAL_MS = 60L * 1000L;

	/**
	 * Interval of the background traffic samples while the screen is off.
	 */
	private static final long COLLECT_INTERVAL_MS = 1000L;

	public LocationTraffic wifiMonitor;

	private final Handler handler;
	private final UsageTracker activeTrace;
	private final TotalTraffic totalTraffic;
	private final RatTraceLog ratTrace;
	private final AppTrafficCollector appTrafficCollector = new AppTrafficCollector();
	private final RatTrafficMonitor ratTrafficMonitor;
	private final TrafficSampler trafficSampler;
	private final TrafficUsageTracker trafficUsageTracker;
	private final NetworkEventTrace networkEventTrace = new NetworkEventTrace();
	private final DeviceStateTracker deviceStateTracker;
	/**
	 * Screen off: the battery level and the indoor/outdoor state are taken, and the background
	 * traffic is sampled until the sampler has enough. Screen on: the battery change is reported,
	 * and the background sampling ends with its report.
	 */
	private final SessionListener screenListener = new SessionListener() {
		@Override
		public void onSessionEnded(PhoneStateEvents.StateChange session) {
			trafficSampler.setScreenOn(false);
			deviceStateTracker.toggleSample();
			trafficSampler.pause();
			handler.removeMessages(MSG_COLLECT);
			handler.sendEmptyMessage(MSG_COLLECT);
		}

		@Override
		public void onScreenOn(PhoneStateEvents.StateChange stateChange) {
			trafficSampler.setScreenOn(true);
			deviceStateTracker.flushSample();
			if (handler.hasMessages(MSG_COLLECT)) {
				handler.removeMessages(MSG_COLLECT);
				trafficSampler.start();
			}
		}
	};
	private final DataConnectionListener dataConnectionListener = new DataConnectionListener() {
		@Override
		public void onDataConnectionStateChanged(int state, int networkType) {
			DataConnectionTrace.getInstance().addEntry(state);
		}
	};
	/**
	 * Held while the counters are sampled or the traces stored, so a flush from another thread
	 * does not sample at the same time.
	 */
	private final ReentrantLock sampleLock = new ReentrantLock();
	private final Scheduler scheduler = Scheduler.create();
	private final Scheduler.Listener storeJob = new Scheduler.Listener() {
		@Override
		public void onAlarm(int alarmId) {
			if (alarmId == JOB_STORE) {
				handler.removeMessages(MSG_STORE);
				handler.sendEmptyMessage(MSG_STORE);
			}
		}
	};
	/**
	 * A change of the Wi-Fi connection ends the traffic of the network used before it.
	 */
	private final WifiListener networkListener = new WifiListener() {
		@Override
		public void onNetworkChanged(NetworkInfo networkInfo) {
			flushUsage();
		}

		@Override
		public void onRssiChanged(int newRssi) {
		}

		@Override
		public void onScanResultsAvailable(List<ScanResult> scanResults) {
		}

		@Override
		public void onWifiStateChanged(int wifiState) {
		}
	};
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
	private int traceCount;
	private boolean flushRequested;
	private static final int MSG_UPLOAD = 21;
	private CellInfoCache serviceTrace;
	private CallManager callManager;
	private CallTracker callTracker;
	private SmsUsageCollector smsCollector;
	private SignalHistogramTrace signalHistogramTrace;
	private ServiceStateRecorder serviceStateRecorder;
	private QosTracker qosTracker;
	private final ConnectionSetupMonitor connectionSetupMonitor;
	private final android.telephony.PhoneStateListener phoneListener = new android.telephony.PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String phoneNumber) {
			callManager.onCallStateChanged2(state, phoneNumber);
		}

		@Override
		public void onDataConnectionStateChanged(int state, int networkType) {
			callManager.updateNetworkType(networkType);
		}

		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			qosTracker.onServiceStateChanged(serviceState);
			serviceStateRecorder.onServiceStateChanged(serviceState);
		}
	};
	private final RoamingListener roamingListener = new RoamingListener() {
		@Override
		public void onRoamingChanged(RoamingDetector.RoamingState state) {
			CoreMediator.getTaskQueue().notifyRoamingChanged(state);
			qosTracker.refreshState();
		}
	};

	TraceMonitor() {
		handler = new Handler(Looper.getMainLooper(), this);
		DataStore dataStore = CoreMediator.getUtilities();
		// From Android 6 on the per-app usage comes from the network stats service.
		activeTrace = ServiceLocator.getSdkVersion() >= Build.VERSION_CODES.M ? new AppUsageTracker(CoreMediator.getContext()) : new TrafficTrace2();
		totalTraffic = new TotalTraffic(activeTrace);
		wifiMonitor = new LocationTraffic(activeTrace);
		ratTrace = new RatTraceLog();
		// the Wi-Fi data set reports the traffic of the tracker
		TrackerFactory.create(activeTrace);
		ratTrafficMonitor = new RatTrafficMonitor(CoreMediator.getContext());
		trafficSampler = new TrafficSampler();
		trafficUsageTracker = new TrafficUsageTracker();
		deviceStateTracker = new DeviceStateTracker(new IODetector(CoreMediator.getContext()));
		limitManager = new LimitManager();
		backgroundMonitor = new BatteryTraceRecorder();
		traceRecorder = new IncidentManager(dataStore);
		connectionMonitor = new LocationTracker();
		qualityStore.loadFromStorage(CoreMediator.getContext());
		serviceTrace = new CellInfoCache();
		callTracker = new CallTracker();
		callManager = new CallManager(CoreMediator.getContext(), ServiceLocator.getSubscription(), this, Dataset.getInstance(), wifiMonitor);
		smsCollector = new SmsUsageCollector();
		signalHistogramTrace = new SignalHistogramTrace();
		serviceStateRecorder = new ServiceStateRecorder(Dataset.getInstance());
		qosTracker = new QosTracker();
		connectionSetupMonitor = new ConnectionSetupMonitor();
	}

	void start() {
		CoreMediator.getInstance().getLocationTracker().register(this);
		CoreMediator.getInstance().getLocationTracker().register((CellListener) wifiMonitor);
		CoreMediator.getInstance().getLocationTracker().register((com.tm.listener.WifiListener) wifiMonitor);
		CoreMediator.getInstance().getLocationTracker().register(networkListener);
		// the stored day totals and limits come back before the trace's first sample stores the
		// totals again and checks the limits
		totalTraffic.restore(CoreMediator.getUtilities());
		wifiMonitor.readFromDb(CoreMediator.getUtilities());
		limitManager.reload();
		activeTrace.setListener(CoreMediator.getUtilities());
		appTrafficCollector.startTrafficScan();
		handler.sendEmptyMessageDelayed(MSG_STORE, STORE_INTERVAL_MS);
		qosTracker.restoreFromDatabase(CoreMediator.getUtilities());
		NetworkState subscription = ServiceLocator.getSubscription();
		if (subscription != null) {
			subscription.listen(phoneListener, android.telephony.PhoneStateListener.LISTEN_CALL_STATE
					| android.telephony.PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | android.telephony.PhoneStateListener.LISTEN_SERVICE_STATE);
		}
		CoreMediator.getInstance().getLocationTracker().register(roamingListener);
		handler.sendEmptyMessageDelayed(MSG_SAMPLE, SAMPLE_INTERVAL_MS);
		networkEventTrace.register();
		CoreMediator.getInstance().getLocationTracker().register(dataConnectionListener);
		CoreMediator.getInstance().getLocationTracker().register(connectionSetupMonitor);
		scheduler.addListener(storeJob);
		scheduler.startPeriodic(JOB_STORE, STORE_INTERVAL_MS);
		CoreMediator.getInstance().getLocationTracker().register(screenListener);
	}

	void stop() {
		handler.removeCallbacksAndMessages(null);
		scheduler.cancel();
		networkEventTrace.unregister();
		CoreMediator.getInstance().getLocationTracker().unregister(dataConnectionListener);
		CoreMediator.getInstance().getLocationTracker().unregister(connectionSetupMonitor);
		CoreMediator.getInstance().getLocationTracker().unregister((CellListener) ratTrafficMonitor);
		CoreMediator.getInstance().getLocationTracker().unregister((CellListener) trafficSampler);
		CoreMediator.getInstance().getLocationTracker().unregister((CellListener) trafficUsageTracker);
		CoreMediator.getInstance().getLocationTracker().unregister(screenListener);
		CoreMediator.getInstance().getLocationTracker().unregister((CellListener) deviceStateTracker);
		CoreMediator.getInstance().getLocationTracker().unregister((PowerManagerListener) deviceStateTracker);
		CoreMediator.getInstance().getLocationTracker().unregister((RoamingListener) deviceStateTracker);
		CoreMediator.getInstance().getLocationTracker().unregister(roamingListener);
		CoreMediator.getInstance().getLocationTracker().unregister(this);
		CoreMediator.getInstance().getLocationTracker().unregister((CellListener) wifiMonitor);
		CoreMediator.getInstance().getLocationTracker().unregister((com.tm.listener.WifiListener) wifiMonitor);
		CoreMediator.getInstance().getLocationTracker().unregister(networkListener);
		connectionMonitor.stop();
		NetworkState subscription = ServiceLocator.getSubscription();
		if (subscription != null) {
			subscription.listen(phoneListener, android.telephony.PhoneStateListener.LISTEN_NONE);
		}
		if (activeTrace instanceof TrafficTrace2) {
			((TrafficTrace2) activeTrace).unregisterListener();
		}
		flushUsage();
		storeTraces();
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case MSG_QUALITY_RESPONSE:
				onQualityResponse((JSONObject) msg.obj);
				return true;
			case MSG_UPLOAD:
				NetworkRequests.runAsync(buildReport(null));
				return true;
			case MSG_STORE:
				checkPendingTrace();
				smsCollector.collect();
				storeTraces();
				handler.sendEmptyMessageDelayed(MSG_STORE, STORE_INTERVAL_MS);
				return true;
			case MSG_SAMPLE:
				flushUsage();
				// tests the connection when the interval of the test has passed
				connectionSetupMonitor.runTest(SystemInfo.getStatsCounterD(), null);
				handler.sendEmptyMessageDelayed(MSG_SAMPLE, SAMPLE_INTERVAL_MS);
				return true;
			case MSG_COLLECT:
				if (trafficSampler.collectSample()) {
					handler.sendEmptyMessageDelayed(MSG_COLLECT, COLLECT_INTERVAL_MS);
				}
				return true;
			case MSG_CONN_TEST_RESULT:
				connectionSetupMonitor.finishTest(msg.getData().getLong("TASK_INIT_TS"), (ProbeRequest) msg.getData().getParcelable("CONN_RESULT"));
				return true;
			case MSG_CONN_TEST_DONE:
				return true;
			default:
				return false;
		}
	}

	/**
	 * The engine's handler, on which the connection test reports its result.
	 */
	Handler getHandler() {
		return handler;
	}

	/**
	 * Name of the operator of the current network.
	 */
	public String getOperatorName() {
		NetworkState subscription = ServiceLocator.getSubscription();
		return subscription != null ? subscription.getNetworkOperatorName() : null;
	}

	/**
	 * Writes the trace sources that are ready to the database.
	 */
	private void storeTraces() {
		DataStore dataStore = CoreMediator.getUtilities();
		if (dataStore == null) {
			return;
		}
		sampleLock.lock();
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
			if (qosTracker != null && qosTracker.isReady()) {
				qosTracker.writeToDb(dataStore);
				qosTracker.commit();
			}
			store(wifiMonitor, dataStore);
			store(ratTrafficMonitor, dataStore);
			store(ratTrace, dataStore);
			DataConnectionTrace.getInstance().saveTrace();
		} catch (Exception e) {
			CoreMediator.reportException(e);
		} finally {
			sampleLock.unlock();
		}
	}

	private static void store(DbSerializable source, DataStore dataStore) throws Exception {
		if (source.isReady()) {
			source.writeToDb(dataStore);
			source.commit();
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

	public AutoTestLog getExtendedTrace() {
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

		public void appendTo(StringBuilder sb) {
			appendResult(sb);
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
	 * Reads the traffic counters into the traces: the bytes since the last sample go to the
	 * network of that sample, and to the location and network type of the time. The traffic trace
	 * calls this too when it has new usage; that nested call, and a call while another thread
	 * samples, return at once.
	 */
	public void flushUsage() {
		if (!sampleLock.tryLock()) {
			return;
		}
		try {
			if (sampleLock.getHoldCount() > 1) {
				return;
			}
			ArrayList<Integer> uids = new ArrayList<>();
			SparseArray<PackageInfo> withTraffic = appTrafficCollector.getPackagesWithTraffic();
			for (int i = 0; i < withTraffic.size(); i++) {
				uids.add(withTraffic.keyAt(i));
			}
			activeTrace.enableUids(uids, SystemInfo.getCurrentTimestamp(), ConnectivityUtil.isMobileNetwork(false));
			wifiMonitor.flushTraffic();
			ratTrace.recordSample(ConnectivityUtil.isWifiConnected());
			ratTrafficMonitor.sample();
			trafficUsageTracker.recordTraffic(0);
			trafficSampler.onTick();
		} catch (Exception e) {
			CoreMediator.reportException(e);
		} finally {
			sampleLock.unlock();
		}
	}

	// ---- upload message

	/**
	 * Appends the pending records of the core to the upload message.
	 */
	public void appendTrace(StringBuilder sb) {
		CoreMediator.getInstance().appendPending(sb);
		CoreMediator.getSettings().appendReport(sb, SystemInfo.getCurrentTimestamp(), SystemInfo.getStatsCounterD());
		ratTrafficMonitor.appendReport(sb);
		trafficUsageTracker.appendReport(sb);
		DataConnectionTrace.getInstance().appendTrace(sb);
	}

	public void appendTo(StringBuilder sb) {
		appendTrace(sb);
	}

	/**
	 * Sends the pending records of the core now, as a debug report.
	 */
	public void clearPending() {
		StringBuilder sb = new StringBuilder();
		appendTrace(sb);
		NetworkRequests.runAsync(new ReportSettings().useDebug().setSubtag(sb.toString()));
		flushRequested = false;
	}

	public void incrementTraceCount() {
		traceCount++;
	}

	public void requestTraceFlush() {
		flushRequested = true;
		storeTraces();
	}

	// ---- calls, SMS and the radio traces

	/**
	 * Cells seen in the last second, as the calls and the SMS collector ask for them.
	 */
	public CellInfoCache getServiceTrace() {
		return serviceTrace;
	}

	/**
	 * Hands the calls that ended to the call counters.
	 */
	public void checkPendingTrace() {
		com.tm.monitoring.calls.CallRecord[] calls = callManager.takeCompletedTickets();
		if (calls.length > 0) {
			callTracker.onCallsReceived(calls);
		}
	}

	/**
	 * Call usage changed.
	 */
	public void startUsage() {
		limitManager.throttledCallCheck();
		dataSyncer.syncCallLimits(limitManager.getCallLimits());
	}

	public SignalHistogramTrace getSignalHistogramTrace() {
		return signalHistogramTrace;
	}

	// ---- report upload

	/**
	 * Sends the report with the pending records after the given number of seconds.
	 */
	public void scheduleUpload(int seconds) {
		handler.removeMessages(MSG_UPLOAD);
		handler.sendEmptyMessageDelayed(MSG_UPLOAD, seconds * 1000L);
	}

	/**
	 * The report of the pending records: the service state and the network quality, the trace
	 * records of the sources and the usage counters.
	 */
	public ReportSettings buildReport(Settable listener) {
		StringBuilder sb = new StringBuilder();
		qosTracker.appendReport(sb);
		appendTrace(sb);
		return new ReportSettings(listener).setSubtag(sb.toString());
	}
}
