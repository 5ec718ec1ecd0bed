package com.tm.monitoring;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.telephony.ServiceState;

import com.tm.cell.CellData;
import com.tm.listener.ListenerRegistry;
import com.tm.permission.FeatureFlags;
import com.tm.permission.PermissionChecker;
import com.tm.signal.SignalStrengthTrace;
import com.tm.platform.ServiceLocator;
import com.tm.platform.ServiceLocatorBuilder;
import com.tm.platform.api.NetworkState;
import com.tm.roaming.RoamingDetector;
import com.tm.rules.RuleRepository;
import com.tm.signal.SignalInfo;
import com.tm.sim.DualSimInfo;
import com.tm.storage.prefs.Prefs;
import com.tm.system.ConnectivityUtil;
import com.tm.traffic.LocationRecorder;
import com.tm.traffic.LocationTraffic;
import com.tm.traffic2.InstalledPackageCache;
import com.tm.traffic2.ServiceTrace;
import com.tm.traffic2.TotalTraffic;
import com.tm.util.DataStore;
import com.tm.util.FileStore;
import com.tm.util.Logger;
import com.tm.util.MessageStore;
import com.tm.util.NetworkRequests;
import com.tm.util.Settable;
import com.tm.util.apilog.ApiLogger;
import com.tm.util.notification.NotificationHelper;
import com.tm.vendor.Vendor;
import com.tm.monitoring.battery.BatteryTraceEntry;
import com.tm.monitoring.battery.BatteryTraceRecorder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Central access point of the monitoring core. Created once per process by NetPerformContext; it
 * holds the client config, the shared services and, while monitoring runs, the trace engine.
 */
public final class CoreMediator {

	static CoreMediator instance;

	private static Context context;
	private static CoreConfig clientConfig;
	private static final MonitoringEventDispatcher taskQueue = new MonitoringEventDispatcher();
	private static final ErrorCollector errorCollector = new ErrorCollector();
	private static final UsageTrace settings = new UsageTrace();
	private static final LifecycleInfo lifecycleInfo = new LifecycleInfo();
	private static int appCode;
	private static long startTime;
	private static long startUptime;
	private static TraceMonitor engine;
	private static final MonitorController monitorController = new MonitorController();

	private final DataStore utilities;
	private final PermissionChecker permissionChecker;
	private final ListenerRegistry locationTracker;
	private final RoamingDetector metricsCache = new RoamingDetector();
	private final SessionRecorder sessionRecorder = new SessionRecorder();
	private ServiceTrace serviceTrace;
	private final StringBuilder pendingTraces = new StringBuilder();
	private final List<Vendor.VendorEntry> vendorEntries = new ArrayList<>();
	private final LocationListener heartBeatListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};
	private DualSimInfo dualSimInfo;
	private NotificationHelper notificationHelper;
	private final RuleRepository ruleRepository = new RuleRepository();
	private final TMEventEngine eventEngine;
	private Class<?> extendedService;
	private List<PackageInfo> cachedPackages;
	private InstalledPackageCache packageCache;
	private MessageStore textCollector;

	/**
	 * Crash records written by the crash handler, read back with the next message.
	 */
	private static final String CRASH_FILE = "ro_core_exuc.dat";

	private CoreMediator(Context ctx, CoreConfig config) {
		context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		clientConfig = config;
		startTime = System.currentTimeMillis();
		startUptime = SystemClock.elapsedRealtime();
		instance = this;
		new ServiceLocatorBuilder().build(context);
		utilities = new DataStore(context, config);
		permissionChecker = new PermissionChecker(context);
		locationTracker = new ListenerRegistry(context);
		NetworkRequests.addListener(ruleRepository);
		eventEngine = new TMEventEngine();
		lifecycleInfo.setState(LifecycleInfo.State.CREATED);
	}

	/**
	 * Creates the core for the given client config, installs its crash handler and tells the level
	 * listeners about a fresh install or an upgrade.
	 */
	public static synchronized CoreMediator create(Context ctx, String configName) throws Exception {
		return create(ctx, ConfigLoader.loadEmbeddedConfig(ctx, configName));
	}

	static synchronized CoreMediator create(Context ctx, CoreConfig config) {
		if (instance == null) {
			new CoreMediator(ctx, config);
			Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(Thread.getDefaultUncaughtExceptionHandler()));
		} else {
			clientConfig = config;
		}
		return instance;
	}

	/**
	 * Compares the stored version code with the one of the client config: a first start reports
	 * the level, an upgrade the range from the old to the new level.
	 */
	public void checkLevel() {
		try {
			int current = clientConfig.getAppVersionCode();
			int previous = Prefs.getVersionCode();
			if (previous < 0) {
				taskQueue.notifyLevelChanged(current);
			} else if (previous != current) {
				taskQueue.notifyLevelRangeChanged(previous, current);
			}
			Prefs.setVersionCode(current);
		} catch (Exception e) {
			reportException(e);
		}
	}

	public static CoreMediator getInstance() {
		return instance;
	}

	// ---- errors

	public static void reportException(Throwable e) {
		if (e == null) {
			return;
		}
		if (e instanceof Exception) {
			errorCollector.record((Exception) e);
		} else {
			errorCollector.record(new Exception(e));
		}
	}

	public static void handleException(Exception e) {
		reportException(e);
	}

	public static void onException(Exception e) {
		reportException(e);
	}

	// ---- application

	public static Context getContext() {
		return context;
	}

	public static String getPackageName() {
		return context != null ? context.getPackageName() : "";
	}

	public static String getAppId() {
		return getPackageName();
	}

	public static String getAppName() {
		try {
			return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
		} catch (Exception e) {
			return "";
		}
	}

	public static String getProcessName() {
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> processes = am != null ? am.getRunningAppProcesses() : null;
			if (processes != null) {
				int pid = Process.myPid();
				for (ActivityManager.RunningAppProcessInfo info : processes) {
					if (info.pid == pid) {
						return info.processName;
					}
				}
			}
		} catch (Exception e) {
			reportException(e);
		}
		return getPackageName();
	}

	/**
	 * Version code of the installed package.
	 */
	public static int getAppVersionCode() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Version code the client config gives.
	 */
	public static int getVersionCode() {
		return clientConfig != null ? clientConfig.getAppVersionCode() : 0;
	}

	public static int getAppCode() {
		return appCode;
	}

	public static void setAppCode(int code) {
		appCode = code;
	}

	/**
	 * Seconds since the core was created.
	 */
	public static long getUptime() {
		return (SystemClock.elapsedRealtime() - startUptime) / 1000L;
	}

	/**
	 * Time the core was created.
	 */
	public static long getTime() {
		return startTime;
	}

	// ---- configuration and shared services

	public static CoreConfig getClientConfig() {
		return clientConfig;
	}

	public static CoreConfig getConfig() {
		return clientConfig;
	}

	public static FeatureFlags getPermissions() {
		return clientConfig != null ? clientConfig.getPermissions() : null;
	}

	public static PermissionChecker getPermissionChecker() {
		return instance != null ? instance.permissionChecker : null;
	}

	public static PermissionChecker getPermissionState() {
		return getPermissionChecker();
	}

	public static MonitoringEventDispatcher getTaskQueue() {
		return taskQueue;
	}

	public static DataStore getUtilities() {
		return instance != null ? instance.utilities : null;
	}

	public static UsageTrace getSettings() {
		return settings;
	}

	public static LifecycleInfo getListenerHandler() {
		return lifecycleInfo;
	}

	/**
	 * The user has opted in to the data collection.
	 */
	public static boolean isUserPermitted() {
		Boolean optedIn = Prefs.getOptInState();
		return optedIn != null && optedIn;
	}

	// ---- engine

	/**
	 * The running trace engine, or null while monitoring is not active.
	 */
	public static TraceMonitor getEngine() {
		return engine;
	}

	public static TraceMonitor getTraceMonitor() {
		return engine;
	}

	/**
	 * Starts the trace engine (once) and the registered extended service.
	 */
	public static synchronized void startMonitoring() {
		if (instance == null) {
			return;
		}
		if (engine == null) {
			engine = new TraceMonitor();
			engine.start();
			lifecycleInfo.setState(LifecycleInfo.State.ACTIVE);
		}
		instance.startExtendedService();
	}

	public static synchronized void stopMonitoring() {
		if (engine != null) {
			engine.stop();
			engine = null;
			lifecycleInfo.setState(LifecycleInfo.State.STOPPED);
		}
	}

	// ---- monitoring service

	/**
	 * Starts and stops the engine for the monitoring service.
	 */
	public static MonitorController getMonitorController() {
		return monitorController;
	}

	public static MonitorController getTrimMemoryHandler() {
		return monitorController;
	}

	/**
	 * Trace of the monitoring service's lifecycle.
	 */
	public synchronized ServiceTrace getServiceEventTracker() {
		if (serviceTrace == null) {
			serviceTrace = new ServiceTrace();
		}
		return serviceTrace;
	}

	/**
	 * The device booted: the monitoring starts again when it may.
	 */
	public void onRebootCompleted() {
		monitorController.handleTrigger(MonitorStateMachine.Trigger.ACTIVATE);
	}

	/**
	 * The monitoring service ends: the engine writes its traces, as the process may end too.
	 */
	public void onServiceDestroyed() {
		TraceMonitor monitor = engine;
		if (monitor != null) {
			monitor.requestTraceFlush();
		}
	}

	// ---- locations and cells

	public static Location getLastLocation() {
		Location gps = getGpsLocation();
		Location network = getNetworkLocation();
		if (gps == null) {
			return network;
		}
		if (network == null) {
			return gps;
		}
		return gps.getTime() >= network.getTime() ? gps : network;
	}

	public static Location getGpsLocation() {
		return getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}

	public static Location getNetworkLocation() {
		return getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}

	private static Location getLastKnownLocation(String provider) {
		try {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			return lm != null ? lm.getLastKnownLocation(provider) : null;
		} catch (SecurityException e) {
			return null;
		} catch (Exception e) {
			reportException(e);
			return null;
		}
	}

	/**
	 * Cell the given subscription is served by, with the operator of its network.
	 */
	public static CellData getCellData(NetworkState state) {
		if (state == null) {
			return new CellData();
		}
		try {
			return CellData.fromCellLocation(state.getCellLocation(), ConnectivityUtil.getOperatorInfo(state));
		} catch (SecurityException e) {
			return new CellData();
		}
	}

	public static CellData getCellLocation(NetworkState state) {
		return getCellData(state);
	}

	public ServiceState getServiceState() {
		TraceMonitor monitor = engine;
		return monitor != null ? monitor.getServiceState() : null;
	}

	/**
	 * Network type of the last signal sample, 0 before the first one.
	 */
	public int getLastCellType() {
		TraceMonitor monitor = engine;
		SignalInfo signal = monitor != null ? monitor.getLastSignal() : null;
		return signal != null ? signal.getNetworkType() : 0;
	}

	/**
	 * Time of the last signal sample, 0 before the first one.
	 */
	public long getLastCellId() {
		TraceMonitor monitor = engine;
		SignalInfo signal = monitor != null ? monitor.getLastSignal() : null;
		return signal != null ? signal.getTimestamp() : 0L;
	}

	/**
	 * Signal quality in percent (QoNC average), -99 when there is none.
	 */
	public Double getLastSignal() {
		return SignalStrengthTrace.getInstance().getQoncAverage();
	}

	/**
	 * Requests fresh locations while a measurement runs: mode 1 from the network, mode 2 and
	 * above also from GPS. onTestFinished stops the requests.
	 */
	public void startHeartBeat(int locationMode) {
		if (locationMode <= 0) {
			return;
		}
		try {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			if (lm == null) {
				return;
			}
			if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 0.0F, heartBeatListener, Looper.getMainLooper());
			}
			if (locationMode >= 2 && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0.0F, heartBeatListener, Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			// no location permission
		} catch (Exception e) {
			reportException(e);
		}
	}

	public void onTestFinished() {
		try {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			if (lm != null) {
				lm.removeUpdates(heartBeatListener);
			}
		} catch (Exception e) {
			reportException(e);
		}
	}

	/**
	 * Appends the pending records and the given location trace when no engine runs.
	 */
	public static void appendNetworkState(StringBuilder sb, LocationRecorder locations) {
		if (instance != null) {
			instance.appendPending(sb);
		}
		if (locations != null) {
			locations.appendTo(sb, false);
		}
	}

	public DataStore getDataStore() {
		return utilities;
	}

	/**
	 * The messages that the host app shares for the reports; made on first use.
	 */
	public synchronized MessageStore getTextCollector() {
		if (textCollector == null) {
			textCollector = new MessageStore();
		}
		return textCollector;
	}

	public ListenerRegistry getLocationTracker() {
		return locationTracker;
	}

	public RoamingDetector getMetricsCache() {
		return metricsCache;
	}

	public SessionRecorder getSessionRecorder() {
		return sessionRecorder;
	}

	/**
	 * Null while the listener registry is being built.
	 */
	public synchronized DualSimInfo getDualSimInfo() {
		if (dualSimInfo == null && locationTracker != null) {
			dualSimInfo = new DualSimInfo();
		}
		return dualSimInfo;
	}

	/**
	 * Restarts the cell listeners, e.g. after the subscriptions changed.
	 */
	public void restartScanner() {
		TraceMonitor monitor = engine;
		if (monitor != null) {
			monitor.restartScanner();
		}
	}

	// ---- traffic

	public LocationTraffic getLocationInfo() {
		TraceMonitor monitor = engine;
		return monitor != null ? monitor.wifiMonitor : null;
	}

	public TotalTraffic getNetworkState() {
		TraceMonitor monitor = engine;
		return monitor != null ? monitor.getTotalTraffic() : null;
	}

	public void flush() {
		TraceMonitor monitor = engine;
		if (monitor != null) {
			monitor.flushUsage();
		}
	}

	/**
	 * Stored SMS counters.
	 */
	public CdrData[] getCellsInfo() {
		return utilities != null ? utilities.loadSmsStatistics() : null;
	}

	/**
	 * Stored call counters.
	 */
	public CdrData[] getNeighborCells() {
		return utilities != null ? utilities.loadCallStatistics() : null;
	}

	public BatteryTraceEntry getMonitorStats() {
		TraceMonitor monitor = engine;
		if (monitor != null && monitor.getBackgroundMonitor() != null) {
			return monitor.getBackgroundMonitor().getCurrentTrace();
		}
		return BatteryTraceRecorder.readCurrentTrace();
	}

	// ---- packages

	public List<PackageInfo> getPackages() {
		try {
			List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS);
			cachedPackages = packages;
			return packages;
		} catch (Exception e) {
			reportException(e);
			return Collections.emptyList();
		}
	}

	/**
	 * Installed packages, read again when one is added or removed and at most every 20 seconds.
	 */
	public synchronized List<PackageInfo> getCachedPackages() {
		if (packageCache == null) {
			packageCache = new InstalledPackageCache(context);
		}
		return packageCache.getInstalledPackages();
	}

	/**
	 * The list of running processes tells about other apps only before Android 5.1.
	 */
	public boolean isRunningAppProcessInfoEnabled() {
		return ServiceLocator.getSdkVersion() < Build.VERSION_CODES.LOLLIPOP_MR1;
	}

	public boolean isTmPlusInstalled() {
		if (clientConfig != null && clientConfig.isTmPlus()) {
			return true;
		}
		try {
			context.getPackageManager().getPackageInfo("com.evnedex.tmplus", 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Looks for installed vendor apps.
	 *
	 * @return true once the list of installed vendor apps is known
	 */
	public boolean refreshCellTracker() {
		synchronized (vendorEntries) {
			vendorEntries.clear();
			PackageManager pm = context.getPackageManager();
			for (Vendor.VendorApp app : Vendor.VendorApp.values()) {
				try {
					pm.getPackageInfo(app.getPackageName(), 0);
					vendorEntries.add(new Vendor.VendorEntry(app));
				} catch (PackageManager.NameNotFoundException e) {
					// not installed
				} catch (Exception e) {
					reportException(e);
					return false;
				}
			}
		}
		return true;
	}

	public List<Vendor.VendorEntry> getCellTrackerEntries() {
		synchronized (vendorEntries) {
			return new ArrayList<>(vendorEntries);
		}
	}

	// ---- extended service

	/**
	 * Remembers the service of the extended core; it runs while monitoring is active and the
	 * extended core is enabled.
	 */
	public void registerClass(Class<?> cls) {
		extendedService = cls;
		if (engine != null) {
			startExtendedService();
		}
	}

	public boolean isExtended() {
		FeatureFlags flags = getPermissions();
		return extendedService != null && flags != null && flags.isExtendedCoreEnabled();
	}

	private void startExtendedService() {
		if (isExtended()) {
			try {
				context.startService(new Intent(context, extendedService));
			} catch (Exception e) {
				reportException(e);
			}
		}
	}

	public void setNotificationHelper(NotificationHelper helper) {
		notificationHelper = helper;
		eventEngine.addListener(helper);
	}

	/**
	 * The server's event tasks.
	 */
	public RuleRepository getStatistics() {
		return ruleRepository;
	}

	// ---- trace records for the upload message

	/**
	 * Appends a tagged record to the pending upload message.
	 */
	public void addTraceRecord(String tag, String payload) {
		if (tag == null || payload == null) {
			return;
		}
		synchronized (pendingTraces) {
			pendingTraces.append(tag).append("{").append(payload).append("}");
		}
	}

	public void logEvent(String tag, String payload) {
		addTraceRecord(tag, payload);
	}

	public void sendReport(String tag, String payload) {
		addTraceRecord(tag, payload);
	}

	public void sendMessage(String tag, String payload) {
		addTraceRecord(tag, payload);
	}

	public void store(String tag, String payload) {
		addTraceRecord(tag, payload);
	}

	/**
	 * Hands a call event to the server event rules.
	 */
	public void postEvent(EngineEvent event) {
		eventEngine.dispatchEvent(event);
	}

	/**
	 * Queues the opt-in record for the next message.
	 */
	public void sendOptInMessage(String message) {
		if (message != null) {
			synchronized (pendingTraces) {
				pendingTraces.append(message);
			}
		}
	}

	/**
	 * Queues the opt-out record and tells the listener when it was queued.
	 */
	public void sendOptOutMessage(String message, Settable listener) {
		sendOptInMessage(message);
		if (listener != null) {
			listener.setTimestamp(System.currentTimeMillis());
		}
	}

	/**
	 * Moves the pending records, stored crash records and the collected errors into the given
	 * message.
	 */
	void appendPending(StringBuilder sb) {
		synchronized (pendingTraces) {
			sb.append(pendingTraces);
			pendingTraces.setLength(0);
		}
		try {
			byte[] crashes = FileStore.readAndDelete(CRASH_FILE);
			java.util.HashMap<String, java.io.ByteArrayOutputStream> records = crashes != null && crashes.length > 0 ? FileStore.unpackRecords(crashes) : null;
			if (records != null) {
				for (java.io.ByteArrayOutputStream record : records.values()) {
					sb.append(record.toString());
				}
			}
		} catch (Exception e) {
			reportException(e);
		}
		errorCollector.appendTo(sb);
		getTextCollector().appendTo(sb);
		ApiLogger.appendLogs(sb);
	}

	/**
	 * Stores the packed crash record; the process is about to end, so it is sent with the next
	 * message.
	 */
	void sendCrashReport(byte[] record) {
		if (record == null) {
			return;
		}
		try {
			FileStore.writeFileIn(context, record, CRASH_FILE, Context.MODE_APPEND);
		} catch (Exception e) {
			Logger.logError("RO.CoreMediator", e);
		}
	}
}
