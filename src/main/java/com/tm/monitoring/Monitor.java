package com.tm.monitoring;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.telephony.ServiceState;

import com.ixvoza.netperform.NetPerformContext;
import com.tm.monitoring.battery.BatteryTraceEntry;
import com.tm.device.DeviceUtil;
import com.tm.platform.ServiceLocator;
import com.tm.platform.WifiAccess;
import com.tm.privacy.PrivateKeysManager;
import com.tm.scheduling.AlarmRegistry;
import com.tm.util.DataStore;
import com.tm.util.TransmissionCallback;

import com.tm.appusage.AppUsageEntries;
import com.tm.appusage.AppUsageEntry;
import com.tm.observer.ObserverHub;
import com.tm.signal.SignalStrengthSample;
import com.tm.speedtest.SpeedSample;
import com.tm.speedtest.SpeedTestStorage;
import com.tm.tracking.Events;
import com.tm.traffic.IODetector;
import com.tm.traffic.LocationRecorder;
import com.tm.util.Utils2;
import com.tm.widget.WidgetUpdateBroadcaster;

import java.util.List;

/**
 * The middle generation's name for the monitoring core. It forwards to CoreMediator, which holds
 * the running core, and keeps what only the middle generation's classes ask for.
 */
public class Monitor {

	static Monitor instance;

	private static final long TASK_INTERVAL_MS = 15 * 60 * 1000L;

	private static MonitorConfig config;

	private static final MonitoringSettings settings = new MonitoringSettings();

	private ObserverHub observerHub;

	private final Events events = new Events();

	/**
	 * The RO service's listener, set by ROContext.
	 */
	ServiceCallbacks serviceListener;

	final MemoryCache memoryCache = new MemoryCache();

	private static Tracker tracker;

	private static final TransmissionState transmissionState = new TransmissionState();

	private static final UidConfig uidConfig = new UidConfig();

	private PrivateKeysManager privateKeysManager;

	private IODetector inOutDetector;

	private Monitor() {
	}

	/**
	 * Creates the core for the given configuration, unless the application already did.
	 */
	public static synchronized void init(Context context, MonitorConfig monitorConfig) {
		config = monitorConfig;
		CoreMediator.create(context, monitorConfig.getCoreConfig());
		getInstance();
	}

	/**
	 * Makes sure the monitor of the running core exists.
	 */
	public static void init() {
		getInstance();
	}

	/**
	 * The monitor of the running core, or null while no core exists.
	 */
	public static synchronized Monitor getInstance() {
		if (instance == null && CoreMediator.getInstance() != null) {
			instance = new Monitor();
		}
		return instance;
	}

	/**
	 * Whether a core runs, so that the monitor exists.
	 */
	public static boolean isActive() {
		return getInstance() != null;
	}

	/**
	 * The store of the usage counters, or null while no core exists.
	 */
	public static DataStore getStatsStore() {
		return CoreMediator.getUtilities();
	}

	public static MonitorConfig getConfig() {
		if (config == null) {
			config = new MonitorConfig(CoreMediator.getClientConfig());
		}
		return config;
	}

	public static WifiAccess getWifiAccess() {
		return ServiceLocator.getTelephonyManager();
	}

	/**
	 * Where the modules store their tagged records for the next report.
	 */
	public static CoreMediator getDataStore() {
		return CoreMediator.getInstance();
	}

	public static Context getContext() {
		return CoreMediator.getContext();
	}

	public static Location getLastLocation() {
		return CoreMediator.getLastLocation();
	}

	public static Location getLocation() {
		return getLastLocation();
	}

	/**
	 * The engine's connection monitoring, or null while no engine runs.
	 */
	public static ConnectionMonitor getConnectionMonitor() {
		final TraceMonitor engine = CoreMediator.getEngine();
		return engine != null ? new ConnectionMonitor(engine) : null;
	}

	public ServiceState getServiceState() {
		return CoreMediator.getInstance().getServiceState();
	}

	/**
	 * The engine, or null while none runs.
	 */
	public static TraceMonitor getTraceMonitor() {
		return CoreMediator.getEngine();
	}

	/**
	 * The locations the engine records, or null while no engine runs.
	 */
	public LocationRecorder getLocationTracker() {
		final TraceMonitor engine = CoreMediator.getEngine();
		return engine != null ? engine.getConnectionMonitor() : null;
	}

	/**
	 * The battery's current state.
	 */
	public BatteryTraceEntry getBatteryTrace() {
		return CoreMediator.getInstance().getMonitorStats();
	}

	/**
	 * The stored speed-test results, oldest first.
	 */
	public SpeedSample[] getSpeedSamples() {
		return SpeedTestStorage.getSamples();
	}

	public void clearSpeedSamples() {
		SpeedTestStorage.clear();
	}

	/**
	 * The apps screen of the middle generation opens: the counters are read in first.
	 */
	public void onAppsActivityCreated() {
		update();
	}

	/**
	 * Reads the traffic counters into the traces.
	 */
	public void update() {
		CoreMediator.getInstance().flush();
	}

	/**
	 * The apps with traffic in the billing period, with their traffic of the period and of today.
	 */
	public List<AppUsageEntry> getAppUsageEntries() {
		return AppUsageEntries.read();
	}

	public List<AppUsageEntry> getAppUsage() {
		return getAppUsageEntries();
	}

	/**
	 * The stored call counters.
	 */
	public CallRecord[] getVoiceRecords() {
		return CallRecord.of(CoreMediator.getInstance().getNeighborCells());
	}

	/**
	 * The stored text message counters.
	 */
	public CallRecord[] getSmsRecords() {
		return CallRecord.of(CoreMediator.getInstance().getCellsInfo());
	}

	public static void reportException(Throwable e) {
		CoreMediator.reportException(e);
	}

	public static void logException(Exception e) {
		CoreMediator.reportException(e);
	}

	public static void onException(Exception e) {
		CoreMediator.reportException(e);
	}

	public static void handleException(Exception e) {
		CoreMediator.reportException(e);
	}

	public static void logError(Exception e) {
		CoreMediator.reportException(e);
	}

	/**
	 * Queues a ready-made record for the next upload message.
	 */
	public void addServerEntry(StringBuilder entry) {
		CoreMediator.getInstance().sendOptInMessage(entry.toString());
	}

	public synchronized ObserverHub getObserverHub() {
		if (observerHub == null) {
			observerHub = new ObserverHub(getContext());
		}
		return observerHub;
	}

	public ObserverHub getObserverRegistry() {
		return getObserverHub();
	}

	/**
	 * Reads the subscriptions again.
	 */
	public void updateSubscriptions() {
		CoreMediator.getInstance().restartScanner();
	}

	/**
	 * Hands a signal level to the running engine.
	 */
	public static void reportSignalStrength(SignalStrengthSample sample) {
		final TraceMonitor engine = CoreMediator.getEngine();
		if (engine != null) {
			engine.onSignalStrengthChanged(sample);
		}
	}

	public Events getEvents() {
		return events;
	}

	public Events getEventRecorder() {
		return events;
	}

	public void onReboot() {
		CoreMediator.getInstance().onRebootCompleted();
	}

	public static MonitoringSettings getSettings() {
		return settings;
	}

	public static MonitoringSettings getAppInfo() {
		return settings;
	}

	public void deleteSpeedData() {
		CoreMediator.getUtilities().deleteSpeedtests();
	}

	public void deleteTrafficData() {
		CoreMediator.getUtilities().deleteTotalTraffic();
	}

	public void deleteVoiceData() {
		CoreMediator.getUtilities().deleteTotalCalls();
	}

	public void deleteSmsData() {
		CoreMediator.getUtilities().deleteTotalSms();
	}

	public void deleteAllData() {
		deleteSpeedData();
		deleteTrafficData();
		deleteVoiceData();
		deleteSmsData();
	}

	/**
	 * Sends the current counters to the widgets.
	 */
	public void updateWidgetData() {
		WidgetUpdateBroadcaster.getInstance(getContext()).sendAllUpdates();
	}

	public void updateSmsData() {
		updateWidgetData();
	}

	public void updateVoiceData() {
		updateWidgetData();
	}

	/**
	 * True while the core counts calls.
	 */
	public boolean isVoiceEnabled() {
		return CoreMediator.getPermissions().isCallsEnabled();
	}

	public boolean isEulaAccepted() {
		return Utils2.isFeatureEnabled();
	}

	/**
	 * Queues the opt-in record for the next message.
	 */
	public void onOptIn(String info) {
		CoreMediator.getInstance().sendOptInMessage(info);
	}

	public void onOptOut(String info) {
		CoreMediator.getInstance().sendOptOutMessage(info, null);
	}

	public void setServiceStateListener(ServiceStateListener listener) {
		serviceListener = new ServiceCallbacks(listener);
	}

	/**
	 * Runs the core's upgrade steps before the service starts.
	 */
	public void prepare() {
		CoreMediator.getInstance().checkLevel();
	}

	public boolean shouldAutoStart() {
		return NetPerformContext.isOptedIn() && !NetPerformContext.isDisabledRemotely();
	}

	public void startService() {
		getContext().startService(new Intent(getContext(), TMService.class));
	}

	public void stopService() {
		getContext().stopService(new Intent(getContext(), TMService.class));
	}

	public void stopCore() {
		CoreController.stopCore();
	}

	public synchronized PrivateKeysManager getPrivateKeysManager() {
		if (privateKeysManager == null) {
			privateKeysManager = new PrivateKeysManager();
		}
		return privateKeysManager;
	}

	/**
	 * The middle generation's own indoor/outdoor detector, made on first use.
	 */
	public synchronized IODetector getInOutDetector() {
		if (inOutDetector == null) {
			inOutDetector = new IODetector(getContext());
		}
		return inOutDetector;
	}

	void setTracker(Tracker newTracker) {
		tracker = newTracker;
	}

	public static Tracker getTracker() {
		return tracker;
	}

	public static TransmissionState getTransmissionState() {
		return transmissionState;
	}

	public static MonitorConfig getTaskConfig() {
		return getConfig();
	}

	public static UidConfig getUidConfig() {
		return uidConfig;
	}

	/**
	 * The service has ramped up: the engine sends its first report a minute later.
	 */
	void startTasks() {
		final TraceMonitor engine = CoreMediator.getEngine();
		if (engine != null) {
			engine.scheduleUpload(60);
		}
	}

	/**
	 * Sets the alarm that starts the RO service again should the system have ended it.
	 */
	void scheduleTasks() {
		final Intent intent = new Intent(getContext(), TMService.class);
		intent.putExtra("com.tm.widget.idIntent", "RO.AMTick");
		AlarmRegistry.getAlarmController().schedule(PendingIntent.getService(getContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE), TASK_INTERVAL_MS);
	}

	/**
	 * Sends the measurements recorded so far now, as the SDK's upload does; the callback hears
	 * how it went.
	 */
	public void upload(final TransmissionCallback callback) {
		final long now = DeviceUtil.currentTime();
		transmissionState.setLastTransmissionTime(now);
		callback.onTransmissionStarted(now);
		NetPerformContext.uploadMeasurements(new NetPerformContext.MessageTransmissionListener() {
			@Override
			public void onTransmissionSuccess() {
				callback.onSuccess(null);
				finish();
			}

			@Override
			public void onTransmissionSkipped(long remainingIdleTime) {
				callback.onFailure("the core is not active");
				finish();
			}

			@Override
			public void onTransmissionFailed(NetPerformContext.TransmissionFailedReason reason, String details) {
				callback.onFailure(details);
				finish();
			}

			private void finish() {
				callback.onTransmissionFinished(DeviceUtil.currentTime());
				callback.onDone();
			}
		});
	}

	/**
	 * Sends the given record with everything recorded so far; the report takes the pending
	 * records with it, so nothing of them stays behind.
	 */
	public void submitAndPurge(String info, TransmissionCallback callback) {
		onOptOut(info);
		upload(callback);
	}

	/**
	 * Tells the RO service's listener of the service's start and end.
	 */
	static final class ServiceCallbacks {

		private final ServiceStateListener listener;

		ServiceCallbacks(ServiceStateListener listener) {
			this.listener = listener;
		}

		void onServiceStarted() {
			listener.onStarted();
		}

		void onServiceStopped() {
			listener.onTerminated();
		}
	}
}
