/*
 * Holds the process-wide singleton that ties the monitoring library together: createInstance
 * builds it once, init fills it, and the rest of the library reaches it through static getters. A
 * TMMonitor attaches through register and detaches through unregister; most query and reset
 * methods forward to it while it is attached and otherwise return empty defaults or do nothing. It
 * starts and stops the background TMService and arms a repeating alarm that ticks the service
 * every three hours. Server task and config updates arrive as ids, are fetched on new threads, and
 * reach the monitor as handler messages. Tagged records are appended, encoded, to a private file
 * and later drained into outgoing messages with per-tag headers and callbacks.
 */
package com.tm.monitoring;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.tm.android.AndroidRE;
import com.tm.android.ITelephonyManager;
import com.tm.bgtraffic.BGTraffic;
import com.tm.bgtraffic.BackgroundSpeedListener;
import com.tm.location.LocTrafficMediator;
import com.tm.location.LocationTrace;
import com.tm.location.SingleLocationListener;
import com.tm.permission.PermissionModule;
import com.tm.prefs.local.LocalPreferences;
import com.tm.qos.CallLocation;
import com.tm.qos.QOS;
import com.tm.signal.SignalStrengthHistogram;
import com.tm.speedtest.SpeedtestEntry;
import com.tm.tracing.AppTraceSummary;
import com.tm.traffic2.TotalTraffic;
import com.tm.tracing.Traffic_Entry;
import com.tm.util.ByteBuilder;
import com.tm.util.DataHelper;
import com.tm.util.LOG;
import com.tm.util.MessageEncoder;
import com.tm.util.ServerHelper;
import com.tm.util.Tools;
import com.tm.util.ToolsApi;
import com.tm.util.ToolsTraffic;
import com.tm.wifi.Dataset;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The constructor is private, so createInstance is the only way to get an instance.
 */
public final class TMCoreMediator {
	
	/** Shared preferences file name */
	private static final String PREFS_NAME = "com.evnedex.widget";

	protected final static String TAG = "RO.Monitor";

	private final TMConfiguration tmconfig;
	private final PermissionModule module;
	protected final Context context;
	private DataHelper dataHelper;

	/**
	 * Per-tag callbacks whose onSend output is appended after that tag's data; only tags
	 * registered with a non-null callback have an entry.
	 */
	private HashMap<String, TMMessage.CallBack> callbacks; 
	/**
	 * Parallel to headers: tags[i] owns headers[i]. Both arrays are replaced by longer copies
	 * rather than resized in place, always under the lock on this.
	 */
	private String[] tags;
	private String[] headers;
	/**
	 * Dump file name built in init from the manifest version name and code, e.g. name 2.1 and code
	 * 45 give "2.1-45.dump"; it is null until init has run.
	 */
	private String dumpfile;

	private static AndroidRE sAndroidRE;

	// tracks current taskdef
	private long taskdef;

	protected TMSAppProfile tmsAppProfile;
	protected TMMonitor monitor;

	// maintains List of warning listeners
    private final ArrayList<TrafficWarningListener> warningListeners = new ArrayList<TrafficWarningListener>();
    // lock for the list of warning listeners
    private final Object warningLock = new Object();

	private TMErrors tmErrors;

	/**
	 * Only one listener is kept; unregister notifies it after the monitor has been detached.
	 */
	TMServiceListener serviceListener;

	/** The singleton instance of this TMCoreMediator */
	protected static TMCoreMediator sME;

	/** true if RIL log messages are available */
	private boolean isRIL_avail = false;
	
	/** contains the version name from the app manifest */
	private String versionNameManifest = "";
	
	/** contains the version code from the app manifest */
	private int versionCodeManifest;
	
	/** contains the initial version code loaded from local preferences */
	private int initialVersionCode;

	private String appLabel = "";

	private String packageName = "";
	/**
	 * Starts empty, so getSTTarget returns null until init or a config update has filled it.
	 */
	private STTarget[] sttargets = new STTarget[0];
	
	// application sizes
	private long appCacheSize;
	private long appCodeSize;
	private long appDataSize;

	protected TMScheduler scheduler;
	
	/** Creates a mediator instance
	 *  
	 * @param _context Application context
	 * @param _tmconfig Application customized configuration instance
	 */
	private TMCoreMediator(final Context _context, final TMConfiguration _tmconfig) {
		// The permission module is read from the configuration once here; the location listener
		// and scheduler are created now, so they exist even before init.
		context = _context;
		tmconfig = _tmconfig;
		module = tmconfig.getPermissions();
		// init Android RE
		final AndroidRE.Builder builder = new AndroidRE.Builder();
		sAndroidRE = builder.build(_context);
		locationListener = new SingleLocationListener(context);
		// init scheduler
		scheduler = new TMScheduler();
	}

	/** Creates an instance of the <code>TMCoreMediator</code> class.
	 *  
	 * @param _context Application's context
	 * @param _tmconfig Application's configuration
	 * 
	 * @return The instantiated <code>TMCoreMediator</code>
	 */
	public static TMCoreMediator createInstance(final Context _context, final TMConfiguration _tmconfig) {
		// Not synchronized. A later call returns the first instance and ignores its own arguments,
		// so the first caller's context and configuration stay in use.
		if (sME == null)
			sME = new TMCoreMediator(_context, _tmconfig);
		return sME;
	}

	/** Get the singleton instance of the TMCoreMediator
	 * 
	 * @return The TMCoreMediator instance
	 */
	public static TMCoreMediator getInstance() {
		// Null until createInstance has run; the static getters below dereference sME and throw
		// NullPointerException if called before that.
		return sME;
	}
	
	/**
	 * @return the application context
	 */
	public static Context getAppContext() {
		return sME.context;
	}

	/**
	 * @return the data helper
	 */
	public static DataHelper getDataHelper() {
		return sME.dataHelper;
	}

	/**
	 * @return the application profile
	 */
	public static TMSAppProfile getTMSAppProfile() {
		return sME.tmsAppProfile;
	}

	/**
	 * @return the configuration
	 */
	public static TMConfiguration getTMConfiguration() {
		return sME.tmconfig;
	}
	
	/**
	 * @return the permissions module
	 */
	public static long getConfigId() {
		// Delegates to the configuration's id, the same value onConfigReceived compares new ids
		// against.
		return getTMConfiguration().getConfigId();
	}

	public static PermissionModule getPermissionModule() {
		return sME.module;
	}

	/**
	 * @return the current taskdef id
	 */
	public static long getTaskdef() {
		return sME.taskdef;
	}
	
	/**
	 * returning the version name from the app manifest
	 * 
	 * @return version name as {@link String}
	 */
	public static String getManifestVersionName() {
		return sME.versionNameManifest;
	}

	/**
	 * returning the version code from the app manifest
	 * 
	 * @return version code as {@link int}
	 */
	public static int getManifestVersionCode() {
		return sME.versionCodeManifest;
	}

	/**
	 * This is the version code read from local preferences during init, not the manifest code;
	 * setAppVersionCode changes only this in-memory copy.
	 */
	public static int getAppVersionCode() {
		return sME.initialVersionCode;
	}

	public static void setAppVersionCode(int newValue) {
		sME.initialVersionCode = newValue;
	}

	public static String getAppLabel() {
		return sME.appLabel;
	}

	public static String getPackageName() {
		return sME.packageName;
	}

	public void onCallChanged() {
		// Indices read here: 0 outgoing count, 1 outgoing duration, 3 incoming count, 4 incoming
		// duration; index 2 is not used.
		int[] call_stats = TMCalls.getCallValuesForPeriod();

		String call_dur_in = Tools.formattedDuration(call_stats[4]);
		String call_dur_out = Tools.formattedDuration(call_stats[1]);
		// Counts are wrapped in parentheses for display, e.g. 3 incoming calls become "(3)".
		String call_cnt_in = "(" + call_stats[3] + ")";
		String call_cnt_out = "(" + call_stats[0] + ")";
		
		Class<?>[] widgetEntries = tmconfig.getWidgetCall();
		// Each configured widget class gets its own explicit broadcast; an empty array sends
		// nothing.
		for (Class<?> v:widgetEntries) {
			// Write the message to intent
			Intent myIntent = new Intent(context, v);
			myIntent.setAction("com.tm.intent.call.update");
			myIntent.putExtra("call_dur_in", call_dur_in);
			myIntent.putExtra("call_dur_out", call_dur_out);
			myIntent.putExtra("call_cnt_in", call_cnt_in);
			myIntent.putExtra("call_cnt_out", call_cnt_out);
			context.sendBroadcast(myIntent);
		}
	}

	public void onSMSChanged() {
		// Together these checks make the method do nothing while no monitor, or a monitor without
		// SMS tracking, is attached.
		if (monitor == null) return;
		if (monitor.tmSMS == null) return;
		int[] sms_stats = TMSms.getSMSValuesForPeriod();

		Class<?>[] widgetEntries = tmconfig.getWidgetSMS();
		for (Class<?> v:widgetEntries) {
			// Write the message to intent
			Intent myIntent = new Intent(context, v);
			myIntent.setAction("com.tm.intent.sms.update");
			// Index 1 of the SMS stats is the incoming count and index 0 the outgoing count.
			myIntent.putExtra("sms_count_in", sms_stats[1]);
			myIntent.putExtra("sms_count_out", sms_stats[0]);
			context.sendBroadcast(myIntent);
		}
	}

	public void onTrafficAggregationChanged() {
		if (monitor == null) return;
		monitor.OnTrafficAggregationChanged();
	}

	public void onTrafficSortChanged() {
		if (monitor == null) return;
		monitor.OnTrafficSortChanged();
	}

	public void onTraceChanged() {
		Class<?>[] widgetEntries = tmconfig.getWidgetTraffic();
		for (Class<?> v:widgetEntries) {
			// Write the message to intent
			Intent myIntent = new Intent(context, v);
			myIntent.setAction("com.tm.intent.MonitorUpdate");

			// The preference is stored as a string: "1" selects the daily billing period and any
			// other number the monthly one. A non-numeric value makes parseInt throw.
			int trafficPeriod = Integer.parseInt(LocalPreferences.getSharedPreferences().getString("PREF_TRAFFIC_AGGREGATION", "0"));

			// Checked inside the loop, so without a monitor the method returns before the first
			// broadcast is sent.
			if (monitor == null)
				return;

			final Traffic_Entry tMSum_period = ToolsTraffic.getTotal(trafficPeriod == 1 ? ToolsTraffic.sBillingPeriodDay : ToolsTraffic.sBillingPeriodMonth);

			// Values are formatted as whole-number data unit strings; the RxTx extras carry
			// received plus sent bytes, the others one direction only.
			String val = Tools.ToDataUnitString(tMSum_period.wifiRxBytes + tMSum_period.wifiTxBytes, Tools.Format.INTEGER);
			myIntent.putExtra("RxTxW", val);

			val = Tools.ToDataUnitString(tMSum_period.wifiRxBytes, Tools.Format.INTEGER);
			myIntent.putExtra("RxW", val);

			val = Tools.ToDataUnitString(tMSum_period.wifiTxBytes, Tools.Format.INTEGER);
			myIntent.putExtra("TxW", val);

			val = Tools.ToDataUnitString(tMSum_period.mobileRxBytes + tMSum_period.mobileTxBytes, Tools.Format.INTEGER);
			myIntent.putExtra("RxTxM", val);

			val = Tools.ToDataUnitString(tMSum_period.mobileRxBytes, Tools.Format.INTEGER);
			myIntent.putExtra("RxM", val);

			val = Tools.ToDataUnitString(tMSum_period.mobileTxBytes, Tools.Format.INTEGER);
			myIntent.putExtra("TxM", val);

			context.sendBroadcast(myIntent);
		}
	}

	/**
	 * Adds a listener that is notified when a traffic warning is in reach
	 * @param _listener The {@link TrafficWarningListener} implementation
	 */
	public void addTrafficWarningListener(TrafficWarningListener _listener) { 
		// The contains check keeps each listener registered once, so adding it twice still gives
		// one callback per warning.
		synchronized (warningLock) {
			if(!warningListeners.contains(_listener))
				warningListeners.add(_listener);
		}
	}


	/**
	 * Removes a listener that is notified when a traffic warning is in reach
	 * @param _listener The {@link TrafficWarningListener} implementation to revoke
	 */
	public void removeTrafficWarningListener(TrafficWarningListener _listener) {
		synchronized (warningLock) {
			warningListeners.remove(_listener);
		}
	}

	/**
	 * Removes all registered listeners that are notified when a traffic warning is in reach
	 */
	public void clearTrafficWarningListeners() {
		synchronized (warningLock) {
			warningListeners.clear();
		}
	}

	public void onWarning(long warningLimit, int limitType) {
		// Listeners run while warningLock is held, so other threads cannot add or remove listeners
		// until every listener has returned.
		synchronized (warningLock) {
			for (TrafficWarningListener cl: warningListeners) {
				cl.onWarning(warningLimit, limitType);
			}
		}
	}

	public static TMMonitor getMonitor() {
		return sME.monitor;
	}

	/**
	 * Created in the constructor; updateLocation and removeLocationUpdate drive its requests and
	 * getLocation reads its last fix.
	 */
	private final SingleLocationListener locationListener;

	public void removeLocationUpdate() {
		locationListener.remove();
	}

	public void updateLocation(final String provider) {
		locationListener.request(provider);
	}

	/**
	 * Initializes the library instance
	 */
	public void init() {
		// init must run once after createInstance: it creates the error collector, data helper,
		// message registry and dump file name, and methods such as resetSMSData use dataHelper
		// without a null check.
		tmErrors = new TMErrors();

		dataHelper = new DataHelper();

		// load app profile
		tmsAppProfile = LocalPreferences.getAppProfile();
		// The loaded profile object is kept and updated in memory by later service starts, stops
		// and alarm setups.
		tmsAppProfile.lastAppStart = System.currentTimeMillis();

		tags = new String[0];
		headers = new String[0];
		callbacks = new HashMap<String, TMMessage.CallBack>();

		// collect version info
		try {
			// Any failure in this lookup sets all four values to "unknown" and the code to 0; the
			// null checks below also cover a lookup that succeeded with null fields.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionNameManifest = packageInfo.versionName;
			versionCodeManifest = packageInfo.versionCode;
			final ApplicationInfo appinfo = packageInfo.applicationInfo; 
			if (appinfo != null) {
				appLabel = (String) context.getPackageManager().getApplicationLabel(appinfo);
			}
			packageName = packageInfo.packageName;
		} catch (Exception e) {
			versionNameManifest = "unknown";
			versionCodeManifest = 0;
			appLabel = "unknown";
			packageName = "unknown";
		}

		if (versionNameManifest == null) versionNameManifest = "unknown";
		if (appLabel == null) appLabel = "unknown";
		if (packageName == null) packageName = "unknown";

		// Read once here; later changes go through setAppVersionCode.
		initialVersionCode = LocalPreferences.getInitialVersionCode();
		
		LocalPreferences.setDefaultTrafficLimits();
		
		// Must follow the version lookup because the name is built from its result; a failed
		// lookup gives "unknown-0.dump".
		dumpfile = versionNameManifest + "-" + versionCodeManifest + ".dump";
		initUncaughtException();
		// The RIL check runs on a background thread, so isRIL_avail can still be false right after
		// init returns.
		checkRILavailable();
		initSTTargets();
		// Sizes arrive asynchronously, so the size getters return 0 until the observer callback
		// has run.
		setPackageStats();
	}
	
	private void initSTTargets() 
	{
		String[] stringarray = tmconfig.getSpeedTestURLs();
		sttargets = Tools.getSTTargets(stringarray);
	}
	
	public void updateSTTargets(JSONObject jsonObj) 
	{
		String[] stringarray = tmconfig.getSpeedTestURLs();
		// The JSON "speedtest_server_url" array is used when present, otherwise the configured
		// URLs; the result replaces all targets.
		String[] updatedSTUrls = Tools.getStringArray(jsonObj, "speedtest_server_url", stringarray);
		sttargets = Tools.getSTTargets(updatedSTUrls);
	}
	
	public STTarget getSTTarget() {
		STTarget target = null;
		try {
			if ( sttargets == null || sttargets.length <= 0 ) return target;
			// The MCC stays 0 when neither operator string yields three characters or parsing
			// fails.
			int firstMCC = 0;		
			try {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				if (tm != null) {
					String information = tm.getNetworkOperator();
					// The network operator is preferred; the SIM operator is used when the network
					// value is null or shorter than three characters.
					if (information == null || information.length() < 3)
						information = tm.getSimOperator();
					// The operator string starts with the three-digit mobile country code, e.g.
					// "26201" gives 262.
					if (information != null && information.length() >= 3)			
						firstMCC = Integer.parseInt(information.substring(0, 3));
				}
			}catch (Exception e) {
				TMCoreMediator.onException(e);
			}
			for( int idx = 0; idx < sttargets.length; ++idx ){
				final STTarget curr = sttargets[idx];
				// A target with range 0..0 acts as the default and is taken only while no target
				// with a non-empty URL has been picked.
				if( curr.low == 0 && curr.high == 0 && (target == null || target.url == null || target.url.length() <= 0) )
					target = curr;
				// An inclusive range match replaces the default and ends the scan if it has a URL;
				// a match without a URL lets the scan go on. Example: MCC 262 with targets {0,0,A}
				// and {200,299,B} takes A, then B, and stops. With MCC 0, a 0..0 entry also passes
				// this range test.
				if( firstMCC >= curr.low && curr.high >= firstMCC ){
					target = curr;
						if( target != null && target.url != null && target.url.length() > 0 )
							break;
				}
			}
			// When no target with a URL was found, the last target is returned even if its URL is
			// empty; an exception returns null.
			if( target == null || target.url == null || target.url.length() <= 0 ){
				final int fallbackIdx = sttargets.length - 1;
				target = sttargets[fallbackIdx];	
			}
		}catch (final Exception e) {
			TMCoreMediator.onException(e);
			target = null;
		}
		return target;
	}

	/**
	 * Instructs the backend service to start
	 */
	public void startService() {
		// The extra tells TMService that this is a start request; the widget broadcast follows,
		// then the profile records the attempt.
		final Intent myIntent = new Intent(context, TMService.class);
		myIntent.putExtra("com.tm.widget.idIntent", "RO.StartService");
		context.startService(myIntent);

		// broadcast service notification intent
		context.sendBroadcast(new Intent("com.tm.widget.SrvUpdate"));		

		// Only the attempt is recorded; sending the intent does not confirm that the service
		// started.
		tmsAppProfile.lastServiceStartSent = System.currentTimeMillis();
		tmsAppProfile.serviceStartAttempt++;
	}

	/**
	 * Checks if the EULA has been accepted or a valid opt-in status is stored.
	 * 
	 * If so, the service start is initiated. 
	 * 
	 * If no valid opt-in status can be loaded, the status is checked against the requirements defined for auto opt in. If the requirements are met, a true confirmation is received
	 *  
	 * @return <code>true</code> if auto opt-in requirements have been met
	 */
	public boolean startServiceIfRequired() {
		// EULA accepted: start. Otherwise a stored opt-in of true: start. Otherwise, if no opt-in
		// was ever stored, return the configuration's auto opt-in flag without starting. A stored
		// opt-out does neither and returns false.
		boolean bAutoOptInRequired = false;
		boolean serviceStartRequired = isEulaAcceptedByUser();	

		if (!serviceStartRequired) {
			
			Boolean bOptInState = LocalPreferences.getOptInOut();
			serviceStartRequired = (bOptInState != null && bOptInState == true);

			if (!serviceStartRequired) {
				if (bOptInState == null) {
					bAutoOptInRequired = getTMConfiguration().isAutoOptIn();
				}
			}
		}
		
		if (serviceStartRequired) {
			startService();	
		}
		
		return bAutoOptInRequired;
	}

	/**
	 * Starts the service when the user has accepted the EULA.
	 *
	 * @return whether the EULA is accepted
	 */
	public boolean startServiceIfEulaAccepted() {
		final boolean accepted = isEulaAcceptedByUser();
		if (accepted) startService();
		return accepted;
	}

	/**
	 * Instructs the backend service to stop
	 */
	public void stopService() {
		final AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		final Intent myIntent = new Intent(context, TMService.class);
		myIntent.putExtra("com.tm.widget.idIntent", "RO.AMTick");
		// Same intent and request code as setupAlarmManager, so this cancels the repeating alarm
		// that would otherwise start the service again on its next tick.
		final PendingIntent piServiceStart = PendingIntent.getService(context, 0, myIntent, 0);
		if (piServiceStart != null) am.cancel(piServiceStart);

		context.stopService(new Intent(context, TMService.class));

		tmsAppProfile.lastServiceStopSent = System.currentTimeMillis();
		tmsAppProfile.serviceStopAttempt++;
	}

	/**
	 * Initiates a service restart, stopping and starting the background Service.
	 */
	private void restartService() {
		// Only a running service is restarted, so a config update never starts a stopped service.
		final boolean serviceIsRunning = isServiceRunning();
		if (serviceIsRunning) {
			stopService();
			startService();
		}
	}

	/**
	 * Retrieves the running state of the background service
	 * 
	 * @return <code>true</code> if the background service is running
	 */
	private boolean isServiceRunning() {
		// Matches this package and the TMService class name among all running services; any
		// failure is collected and counts as not running.
		boolean isRunning = false;
		try {
			final Context appContext = getAppContext();
			final String className = TMService.class.getName();
			final String packageName = appContext.getPackageName();
			final ActivityManager activityManager =
				(ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);                      
			for (final ActivityManager.RunningServiceInfo service :
				activityManager.getRunningServices(Integer.MAX_VALUE)) {
				if (packageName.equals(service.service.getPackageName()) == true && className.equals(service.service.getClassName()) == true) {
					isRunning = true;
					break;
				}
			}
		} catch (final Exception e) {
			onException(e);
		}
		return isRunning;
	}

	/**
	 * Returns the screen state
	 * 
	 * @return true if the screen is on
	 */
	boolean isScreenOn() {
		final PowerManager pman = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		// Reports false when no PowerManager is available.
		return (pman != null ? pman.isScreenOn() : false);
	}

	void register(final TMMonitor m) {
		// The monitor is stored before listening starts, so callbacks find it set. It listens for
		// data connection, data activity, service state, cell location, call state and signal
		// strength.
		monitor = m;
		try {
			final TelephonyManager mTm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			mTm.listen(monitor, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE 
					| PhoneStateListener.LISTEN_DATA_ACTIVITY
					| PhoneStateListener.LISTEN_SERVICE_STATE
					| PhoneStateListener.LISTEN_CELL_LOCATION
					| PhoneStateListener.LISTEN_CALL_STATE
					| PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
			// The signal histogram registers separately for signal strength only.
			mTm.listen(monitor.mSignalHistogram, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
			final LocationManager myLocMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			final long minTimeMilliSec = 60000;
			final float minDistance = 0;
			// Passive provider: the monitor receives fixes requested by others, with a 60000 ms
			// minimum time and zero minimum distance.
			myLocMgr.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, minTimeMilliSec, minDistance, monitor);
			myLocMgr.addGpsStatusListener(monitor);
			// Re-arms the three-hour alarm and schedules the monitor's first tick 3000 ms later.
			// An exception anywhere in this block ends setup at that point without being reported.
			setupAlarmManager(1);
			monitor.handler.sendEmptyMessageDelayed(TMMonitor.MSG_TICK, 3000);
		} catch (final Exception e) {
		}
	}

	void unregister(final TMMonitor m) {
		// Reverses register: telephony, histogram, location and GPS listeners are removed, then
		// monitor is cleared so the getters return defaults, and only then is the service listener
		// told.
		final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) 
			tm.listen(m, PhoneStateListener.LISTEN_NONE);
		if (m.mSignalHistogram != null)
			m.mSignalHistogram.stopListener();

		final LocationManager myLocMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (myLocMgr != null) {
			myLocMgr.removeUpdates(m);
			myLocMgr.removeGpsStatusListener(m);	
		}
		monitor = null;

		// notify service listener
		if (serviceListener!=null)
			serviceListener.onServiceTerminated();
	}

	/**
	 * Any existing alarm for the tick intent is cancelled first, so repeated calls never stack
	 * alarms; mode 1 re-arms it, and any other mode only cancels.
	 */
	void setupAlarmManager(final int iAlarmManagerMode)
	{
		try {
			final AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			final Intent myIntent = new Intent(context, TMService.class);
			myIntent.putExtra("com.tm.widget.idIntent", "RO.AMTick");
			final PendingIntent piServiceStart = PendingIntent.getService(context, 0, myIntent, 0);
			if (piServiceStart != null) am.cancel(piServiceStart);
			if (1 == iAlarmManagerMode) {
				long start = System.currentTimeMillis();
				final long now = start;
				final TimeZone tz = TimeZone.getDefault();
				final int offset = tz.getOffset(start);
				// Adding the time zone offset makes the boundary below fall on local time.
				start += offset;
				final long timer = 3 * 60 * 60 * 1000;
				// Aligns to the next local three-hour boundary. Example: at 10:20 local the
				// remainder is 1 h 20 min, so the first alarm fires 1 h 40 min from now at 12:00,
				// then every 3 h.
				start = now + timer - (start % timer);
				am.setRepeating(AlarmManager.RTC_WAKEUP, start, timer, piServiceStart);
				tmsAppProfile.lastAlarmSetup = now;
				tmsAppProfile.alarmSetupAttempt++;
			}
		} catch (final Exception e) {
			onException(e);
		}		
	}

	void refreshAlarmManagerIfRequired(final long rtLastServiceOnCreate, final long rtLastAlarmTrigger) {
		// Both arguments must be elapsedRealtime values. 43200000 ms is 12 hours: the alarm is
		// re-armed only when neither an alarm trigger nor a service creation happened within that
		// span; abs also treats a future stamp as distant.
		final long now = SystemClock.elapsedRealtime();
		if (Math.abs(now - rtLastAlarmTrigger) > 43200000L &&
				Math.abs(now - rtLastServiceOnCreate) > 43200000L) {
			setupAlarmManager(1);
		}
	}	

	/** Set the day the app trace is broken down day wise
	 *  
	 * @param _startDay Day of the month from which to break down the traffic per day
	 * 
	 */
	public void setStartDay(int _startDay) {
		if (monitor != null) monitor.mAppDataTrace.setStartDay(_startDay);
	}

	public void setMonitorReadyForUserInitiatedShutdown() {
		if (monitor != null) monitor.bUserInitiatedShutDown = true;
	}

	public List<AppTraceSummary> getAppTraceSummaries() {
		// Returns a new empty list rather than null while no monitor is attached.
		return (monitor != null ? monitor.mAppDataTrace.getAppTracesSummaries() : new ArrayList<AppTraceSummary>());
	}

	public void updateAppTraceSummaries() {
		if (monitor != null)  monitor.mAppDataTrace.updateAppTracesSummaries_locked();
	}

	public TotalTraffic getTotalTraffic() {
		// Unlike the summary getter this returns null without a monitor, so callers must check.
		return (monitor != null ? monitor.mTotalTraffic : null);
	}

	// Deletes app trace data, i.e. also app trace summaries.
	public void resetAppTraces() {
		// In-memory traffic is cleared first, then the app trace, app traffic, total and location
		// traffic tables are deleted; without a data helper only memory is cleared.
		if (monitor != null) monitor.clearTrafficInMemory();
		if (dataHelper != null) {
			dataHelper.deleteAppTrace();
			dataHelper.deleteAppTrafficTrace();
			dataHelper.deleteTotalAndLocationTraffic();
		}		
	}

	public void resetVoiceData() {
		if (monitor != null) {
			monitor.tmCalls.clear();
			monitor.mCalls.clearTickets();
		}
		// dataHelper is used without a null check, so this requires init to have run.
		dataHelper.deleteVoiceData();
		// Widgets are refreshed after the delete so they show the cleared totals.
		onCallChanged();
		// reset the notification limits to resolve the stop trigger
		LocalPreferences.updateVoiceLimitMonth(0);
		SharedPreferences mSharedPrefs = LocalPreferences.getSharedPreferences();
		SharedPreferences.Editor editor = mSharedPrefs.edit();
		// Writing -1 into each reached/timestamp pair for month, week, day and custom clears the
		// stored limit state; commit writes synchronously before returning.
		editor.putInt("PREF_VOICELIMIT_MONTH_REACHED", -1);
		editor.putLong("PREF_VOICELIMIT_MONTH_TIMESTAMP", -1);
		editor.putInt("PREF_VOICELIMIT_WEEK_REACHED", -1);
		editor.putLong("PREF_VOICELIMIT_WEEK_TIMESTAMP", -1);
		editor.putInt("PREF_VOICELIMIT_DAY_REACHED", -1);
		editor.putLong("PREF_VOICELIMIT_DAY_TIMESTAMP", -1);
		editor.putInt("PREF_VOICELIMIT_CUSTOM_REACHED", -1);
		editor.putLong("PREF_VOICELIMIT_CUSTOM_TIMESTAMP", -1);
		editor.commit();
		mSharedPrefs.getInt("PREF_VOICELIMIT_MONTH_REACHED", 0);
	}

	public void resetSMSData() {		
		if (monitor != null && monitor.tmSMS != null) {
			monitor.tmSMS.inSMSTotal = 0;
			monitor.tmSMS.outSMSTotal = 0;
		}
		// Same order as resetVoiceData: memory, database, widget refresh, then limit flags.
		dataHelper.deleteSMSData();
		onSMSChanged();
		// reset the notification limits to resolve the stop trigger
		LocalPreferences.updateSMSLimitMonth(0);
		SharedPreferences mSharedPrefs = LocalPreferences.getSharedPreferences();
		SharedPreferences.Editor editor = mSharedPrefs.edit();
		editor.putInt("PREF_SMSLIMIT_MONTH_REACHED", -1);
		editor.putLong("PREF_SMSLIMIT_MONTH_TIMESTAMP", -1);
		editor.putInt("PREF_SMSLIMIT_WEEK_REACHED", -1);
		editor.putLong("PREF_SMSLIMIT_WEEK_TIMESTAMP", -1);
		editor.putInt("PREF_SMSLIMIT_DAY_REACHED", -1);
		editor.putLong("PREF_SMSLIMIT_DAY_TIMESTAMP", -1);
		editor.putInt("PREF_SMSLIMIT_CUSTOM_REACHED", -1);
		editor.putLong("PREF_SMSLIMIT_CUSTOM_TIMESTAMP", -1);
		editor.commit();
		mSharedPrefs.getInt("PREF_SMSLIMIT_MONTH_REACHED", 0);
	}

	public void saveAppTraces() {
		if (monitor != null) monitor.serializeAppDataTrace();
	}

	public void saveSpeedTest(final SpeedtestEntry _ste) {
		dataHelper.saveSpeedTest(_ste);
	}

	public void resetSpeedTestHistory() {
		dataHelper.deleteSpeedTestHistory();
	}

	public SpeedtestEntry[] getSpeedtestEntries(final int _iStartIndex) {
		return dataHelper.getSpeedtestEntries(_iStartIndex);
	}

	public CdrData[] getSMSEntries() {
		return dataHelper.getSMSEntries();
	}

	public CdrData[] getVoiceEntries() {
		return dataHelper.getVoiceEntries();
	}

	public ServiceState getLatestServiceState() {
		// Without a monitor a fresh ServiceState is returned instead of null.
		return (monitor != null ? monitor.getLatestServiceState() : new ServiceState());
	}

	public BatteryInfo getBatteryInfo() {
		return (monitor != null ? monitor.battery : new BatteryInfo());
	}

	/**
	 * update runs on each call so the returned object reflects the current state; the monitor's
	 * own instance is returned, not a copy.
	 */
	public QOS getQualityOfService() {
		QOS qos;
		if (monitor != null) {
			monitor.mQOS.update();
			qos = monitor.mQOS;
		} else {
			qos = new QOS();
		}
		return qos;
	}

	public LocationTrace getLocationTrace() {
		LocationTrace tr;
		if (monitor != null) {
			tr = monitor.mLocationTrace;
		} else {
			// Without a monitor a standalone trace is built on the Wi-Fi data set, which reads the
			// scan results when it reports.
			final Dataset networks = Dataset.getInstance();
			tr = new LocationTrace(new SignalStrengthHistogram(), networks);
		}
		return tr;
	}

	public StringBuilder getWifi() {
		// Null without a monitor.
		return (monitor != null ? monitor.mNetworks.getSummary() : null);
	}

	public LocTrafficMediator getLocTrafficMediator()
	{
		return (monitor != null ? monitor.mLocTraffic : null);
	}

	public TMFeedback getFeedback() {
		return (monitor != null ? monitor.feedbackInst : new TMFeedback(true));
	}

	public TMFeedback getFeedbackTopN() {
		return (monitor != null ? monitor.feedbackTopN : new TMFeedback(true));
	}

	@SuppressWarnings("deprecation")
	public TMFeedbackQuality getFeedbackQuality() {
		return (monitor != null ? monitor.networkQuality : new TMFeedbackQuality());
	}

	public boolean isEulaAcceptedByUser() {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// The flag lives in the named preferences file under a fixed key and is false until
		// setEulaAcceptedByUser stores true.
		return prefs.getBoolean("20101220", false);
	}

	/**
	 * @return whether the device is stored as rooted, the state under which the plus version
	 *         asks the user to enable root
	 */
	public boolean getPermissionByRoot() {
		return LocalPreferences.getDeviceRootState();
	}

	public void setEulaAcceptedByUser(final boolean _bVal) {
		final SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putBoolean("20101220", _bVal);
		// commit writes synchronously, so isEulaAcceptedByUser sees the new value right after this
		// returns.
		prefs.commit();
	}

	public boolean isCallcount_avail() 
	{
		return (isRIL_avail || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);
	}

	public boolean isTMPlusAvailable()
	{
		// True for the plus configuration itself; otherwise true only when the separate plus
		// package is installed, since getPackageInfo throws for an unknown package and the catch
		// returns false.
		boolean isAvailable = true;
		try {
			if (!tmconfig.isTMPlus()) {
				final PackageInfo appInfo = context.getPackageManager().getPackageInfo("com.evnedex.tmplus", 0);
				if (appInfo == null)
					isAvailable =  false;
			}
		} catch (final Exception e) {
			isAvailable = false;
		}
		return isAvailable;
	}

	/**
	 * Errors raised before createInstance, or before init created tmErrors, are dropped.
	 */
	public static void onException(final Exception e) {
		if (sME != null && sME.tmErrors != null)
			sME.tmErrors.collect(e);
	}

	public static void appendErrorsToMessage(final StringBuilder _sb) {
		if (sME != null && sME.tmErrors != null)
			sME.tmErrors.appendTo(_sb);
	}

	public void register(final TMMessage tmmh) {
		register(tmmh.getTag(), tmmh.getHeader(), tmmh.getCallBack());
	}

	/**
	 * A tag already present keeps its first header and callback; a null tag or header is ignored.
	 * Growing both arrays under the lock on this means getHeader, which locks the same object,
	 * never sees them at different lengths.
	 */
	private void register(final String tag, final String header, final TMMessage.CallBack _callback) {
		if (tag == null) return;
		if (header == null) return;
		int len;
		String[] tmp;
		synchronized(this) {
			for (final String t : tags) {
				if (t == null) continue;
				if (t.equals(tag)) return;
			}
			len = tags.length;
			tmp = tags;
			tags = new String[len + 1];
			System.arraycopy(tmp, 0, tags, 0, len);
			tags[len] = tag;
			tmp = headers;
			headers = new String[len + 1];
			System.arraycopy(tmp, 0, headers, 0, len);
			headers[len] = header;
			if (_callback != null) callbacks.put(tag, _callback);
		}
	}

	/**
	 * Linear search; an unknown tag gives "" so callers append no header.
	 */
	synchronized String getHeader(final String tag) {
		int idx;
		for (idx = 0; idx < tags.length; ++idx) {
			if (tags[idx] == null) continue;
			if (tags[idx].equals(tag)) return headers[idx];
		}
		return "";
	}

	/**
	 * Read without the lock; null for tags registered without a callback.
	 */
	TMMessage.CallBack getCallBack(final String _tag) {
		return callbacks.get(_tag);
	}

	private void initUncaughtException() {
	}

	/**
	 * Each record is appended with one trailing '\n', which appendPersistentMessageTo uses to
	 * split records, so msg must not itself contain '\n'.
	 */
	private void write(final byte[] msg, final String file) {
		write(msg, file, Context.MODE_APPEND);
	}

	private void write(final byte[] msg, final String file, final int mode) {
		FileOutputStream fos = null;
		try {
			// The file lives in the app's private files directory; errors are collected and the
			// stream is closed in finally.
			fos = context.openFileOutput(file, mode);
			fos.write(msg);
			fos.write('\n');
			fos.flush();
		} catch (final Exception e) {
			onException(e);
		} finally {
			if (fos != null) try { fos.close(); } catch (final IOException e) { onException(e); }
		}
	}

	public JSONObject decodeJSON(final byte[] msg) throws Exception
	{
		return TMConfigHandler.decodeJSONConfig(msg);
	}

	public void onTaskdefReceived(final long new_taskdef) {
		// Only an id newer than the last applied taskdef is posted, and nothing happens without a
		// monitor.
		if (taskdef < new_taskdef && monitor != null) {
			monitor.handler.obtainMessage(TMMonitor.MSG_TASKDEF, new_taskdef).sendToTarget();
		}
	}

	public void onTaskdefUpdate(final long new_taskdef) {
		// The fetch runs on a new thread so the caller does not wait for the request.
		final Thread taskdefthread = new Thread(new Runnable() {
			@Override
			public void run() {
				taskdefUpdate(new_taskdef);
			}
		});
		taskdefthread.start();
	}

	public void onConfigReceived(final long new_configId) {
		final long oldconfig = getTMConfiguration().getConfigId();
		if (oldconfig != new_configId && monitor != null) {
			monitor.handler.obtainMessage(TMMonitor.MSG_CONFIG, new_configId).sendToTarget();
		}
	}

	public void onConfigUpdate(final long new_configId) {
		final Thread taskdefthread = new Thread(new Runnable() {
			@Override
			public void run() {
				configUpdate(new_configId);
			}
		});
		taskdefthread.start();
	}

	private void taskdefUpdate(final long new_taskdef) {
		final byte[] rtn = TMConfigHandler.requestTaskdef(new_taskdef);
		// A null or empty reply is reported and nothing changes.
		if (rtn == null || rtn.length == 0) {
			onException(new Exception("Invalid taskdef length."));
			return;
		}
		try {
			final JSONObject jsonObj = TMConfigHandler.decodeJSONConfig(rtn);
			if (jsonObj.has("tasks")) {
				if (monitor != null) {  
					// register current taskdef id
					taskdef = new_taskdef;	
					final JSONArray taskArray = jsonObj.getJSONArray("tasks");
					// extract notifications from JSONArray
					final JSONArray longpoll_array = new JSONArray();
					final int len = taskArray.length();
					for(int i= 0; i < len; ++i){
						final JSONObject arrayObj = taskArray.getJSONObject(i);
						if(arrayObj.has("type")){
							final String type = arrayObj.getString("type"); 
							// Notification entries are collected separately and also remain in the
							// full task array posted below.
							if("notification".equals(type))
								longpoll_array.put(arrayObj);
						}
					}
					final long current_longpoll_id = LocalPreferences.getCurrentNotificationId();
					// Notifications are posted only for a taskdef newer than the stored
					// notification id, which is then raised so the same taskdef's notifications
					// are not posted twice.
					if( longpoll_array.length() > 0 && new_taskdef > current_longpoll_id ){
						monitor.handler.obtainMessage(TMMonitor.MSG_NOTIFICATIONS, longpoll_array).sendToTarget();
						LocalPreferences.updateCurrentNotificationId(new_taskdef);
					}
					if (len > 0)
						monitor.handler.obtainMessage(TMMonitor.MSG_TASKS, taskArray).sendToTarget();
				} else 
					onException(new Exception("Can't update tasks."));
			}
		} catch (final Exception e) {
			onException(e);
		}
	}

	private void configUpdate(final long _newconfigId) {
		try {
			final JSONObject cfgJSON = TMConfigHandler.loadRemoteConfigAndUpdate(context, _newconfigId, tmconfig);
			if (cfgJSON != null && cfgJSON.length() > 0) {
				// A null or empty result means no change: no target reload and no restart. When
				// the update carries "core.st.urls" the targets are rebuilt from the
				// configuration, then a running service is restarted.
				if( cfgJSON.has("core.st.urls") )
					initSTTargets();
				restartService();
			}
		} catch (final Exception e) {
			onException(e);
		}
	}

	public void store(final String tag, final String msg) {
		// Dropped when no monitor is attached.
		if (monitor != null) monitor.store(tag, msg);
	}

	/**
	 * Appends one line to ro_metadata.dat; appendPersistentMessageTo later drains the file.
	 */
	void store(final byte[] msg) {
		write(msg, "ro_metadata.dat");
	}

	/**
	 * Reads the whole file in 1024-byte chunks and deletes it afterwards even if reading failed,
	 * so stored data is returned at most once; a missing file gives an empty array.
	 */
	byte[] removeData()
	{
		byte[] rtn = new byte[0];
		int len;
		final byte[] buffer = new byte[1024];
		FileInputStream fin = null;
		ByteArrayOutputStream bais = null;
		try {
			final File file = context.getFileStreamPath("ro_metadata.dat");
			if (file.exists()) {
				fin = context.openFileInput("ro_metadata.dat");
				bais = new ByteArrayOutputStream();
				for (len = fin.read(buffer); len > 0; len = fin.read(buffer)) {
					bais.write(buffer, 0, len);
				}
				rtn = bais.toByteArray();
			}
		} catch (final Exception e) {
			onException(e);
		} finally {
			if (fin != null) try { fin.close(); } catch (final IOException e) { onException(e); }
		}
		context.deleteFile("ro_metadata.dat");
		return rtn;
	}

	void writeDump(final byte[] msg) {
		write(msg, dumpfile);
	}

	void removeDump() {
		context.deleteFile(dumpfile);
	}

	/**
	 * A missing file or a send error is ignored silently; the file is not deleted here,
	 * DumpUploadRunnable calls removeDump next.
	 */
	void submitDump() {
		int len;
		final byte[] buffer = new byte[1024];
		FileInputStream fin = null;
		ByteArrayOutputStream bais = null;
		try {
			fin = context.openFileInput(dumpfile);
			bais = new ByteArrayOutputStream();
			for (len = fin.read(buffer); len > 0; len = fin.read(buffer)) {
				bais.write(buffer, 0, len);
			}
			// The dump bytes are turned into text with the platform default charset and wrapped as
			// b{exception{...}}.
			ServerHelper.sendToServer("b{exception{" + bais.toString() + "}}", 101, 0, 5);
		} catch (final Exception e) {
		} finally {
			if (fin != null) try { fin.close(); } catch (final IOException e) { }
		}
	}
	
	public void addNotificationListener(final TMNotificationListener _listener)
	{
		TMNotification.addListener(_listener);
	}
	
	public void addTMFeedbackTicketStateListener( final TMFeedbackTicketStateListener _listener ) 
	{
		TMFeedbackTicketTrace.addListener(_listener);
	}
	
	/**
	 * Registers the same listener with both BGTraffic and TMMonitor.
	 */
	public void addBackgroundSpeedListener(final BackgroundSpeedListener _listener)
	{
		BGTraffic.addListener(_listener);
		TMMonitor.addListener(_listener);
	}
	
	public void addAppUpdateListener(final TMUpdateListener _listener)
	{
		TMMonitor.addListener(_listener);
	}
	
	public CallLocation getCallLocationInterface() {
		return (monitor != null ? monitor.mCalls : null);
	}
	
	public static CellLocation getCellLocation(final TelephonyManager _mgr) {
		// Null unless the permission module allows cell location, so callers must handle null.
		return (sME.module.isLocationCellEnabled() ? _mgr.getCellLocation() : null);
	}

	public static CellLocation getCellLocation(final ITelephonyManager _mgr) {
		return (sME.module.isLocationCellEnabled() ? _mgr.getCellLocation() : null);
	}

	/** Just access the latest known location as is, without any permission checks.
	 * 
	 * @return The last known location
	 */
	public static Location getLatestLocation() {
		return ToolsApi.getLatestLocation();
	}
	
	/** Retrieve the location from the location listener.
	 * 
	 * In case of missing permission to access the WiFi location, NULL is
	 * returned.
	 * 
	 * @return The location
	 */
	public static Location getLocation() {
		// Gated by the Wi-Fi location permission, not the GPS one; getGPSLocation uses the GPS
		// flag.
		if (!sME.module.isLocationWifiEnabled()) return null;
		return sME.locationListener.getLocation();
	}

	/** Retrieve the GPS location from the given listener.
	 * 
	 * @param _listener The location listener
	 * @return <code>null</code> in case of missing permission to access the location
	 */
	public static Location getGPSLocation(final SingleLocationListener _listener) {
		if (!sME.module.isLocationGpsEnabled()) return null;
		return _listener.getLocation();
	}
	
	/** Register a listener for service status
	 * 
	 * Use this function to provide the instance of the listener being
	 * notified when the service terminates.
	 * 
	 * @param _listener The {@link TMServiceListener} to notify on service termination
	 */
	public void registerServiceListener(final TMServiceListener _listener) {
		// Replaces any earlier listener.
		serviceListener = _listener;
	}
	
	/** Sends all data with the opt-in message type
	 * 
	 * @param _version Extra information passed along with the message
	 */
	public void sendOnOptIn(final String _version) {
		sendAll(7, _version);		
	}
	
	/** Sends all data with the opt-out message type
	 * 
	 * @param _version Extra information passed along with the message
	 */
	public void sendOnOptOut(final String _version) {
		sendAll(8, _version);
	}

	private void sendAll(final int _type, final String _version) {
		// Nothing is sent while no monitor is attached.
		if (monitor != null) monitor.packAndSend(true, _type, _version);

	}
	
	public void resetAllData() {
		// Order is app traces, SMS, voice, QOS, connection setups, speed tests; one exception
		// skips all later resets and is logged and collected.
		try {
			resetAppTraces();
			resetSMSData();
			resetVoiceData();
			resetQOSTrace();
			resetConnectionSetups();
			resetSpeedTestHistory();
		} catch (final Exception e) {
			LOG.stackTrace(TAG, e);
			onException(e);
		}		
	}

	public void resetAllDataInternal() {
		// Each category is reset only when the configuration asks for it; a null configuration
		// resets everything.
		final TMConfiguration mycfg = getTMConfiguration();
		if (mycfg != null) {
			try {
				if (mycfg.resetAppTraces()) resetAppTraces();
				if (mycfg.resetSMSData()) resetSMSData();
				if (mycfg.resetVoiceData()) resetVoiceData();
				if (mycfg.resetQOSTrace()) resetQOSTrace();
				if (mycfg.resetConnectionSetups()) resetConnectionSetups();
				if (mycfg.resetSpeedTestHistory()) resetSpeedTestHistory();
			} catch (final Exception e) {
				LOG.stackTrace(TAG, e);
				onException(e);
			}		
		} else {
			resetAllData();
		}
	}

	public void resetQOSTrace() {
		if (monitor != null) {
			monitor.clearQOS();
		}
		// dataHelper is used without a null check, so init must have run.
		dataHelper.deleteQOSTrace();
	}
	
	public void resetConnectionSetups() {
		if (monitor != null) {
			// Only the monitor's in-memory state is cleared; no database table is touched here.
			monitor.clearConnectionSetups();
		}
	}

	/**
	 * The Wi-Fi data set reads the scan results when it reports, so a user of it only asks for a
	 * fresh scan here and has nothing to undo when it stops.
	 */
	@SuppressWarnings("deprecation")
	public static void registerWifi(final Dataset wifi) {
		// Only asks WifiManager for a scan; the returned success flag is not checked.
		final WifiManager wm = (WifiManager) sME.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wm != null) wm.startScan();
	}

	public static void unregisterWifi(final Dataset wifi) {
	}

	/**
	 * A null trace returns before the file is drained, so stored records stay for a later call;
	 * otherwise stored records come first inside the b{...} block, then the trace.
	 */
	public static void appendLocationTraceTo(final StringBuilder _sb, final LocationTrace _tr) {
		if (_tr == null) return;
		_sb.append("b{");
		appendPersistentMessageTo(_sb);
		_tr.toServerMesssage_locked(_sb, false);
		_sb.append("}");
	}

	public static void appendPersistentMessageTo(final StringBuilder _sb) {
		// Draining is destructive: removeData deletes the file, so records that fail to decode
		// below are lost.
		final byte[] file = sME.removeData();
		if (file == null || file.length == 0) return;
		
		final int len = file.length;
		int start = 0;
		int end = ByteBuilder.indexOf(file, start, (byte)'\n');

		final ArrayList<byte[]> bucket = new ArrayList<byte[]>();

		// Records are the spans between newlines; the loop stops as soon as the newline search
		// returns a value not above zero.
		while (end > 0 && start < len) {
			final int length = end - start;
			byte[] bytes = new byte[length];
			System.arraycopy(file, start, bytes, 0, length);
			try {
				// Each line is Base64 without line wrapping; it is decoded, then decrypted, and a
				// line failing either step is reported and skipped.
				bytes = MessageEncoder.decrypt(Base64.decode(bytes, Base64.NO_WRAP));
				bucket.add(bytes);
			} catch (final Exception e) {
				onException(e);
			}
			start = end + 1;
			end = ByteBuilder.indexOf(file, start, (byte)'\n');
		}
		
		if (bucket.isEmpty()) return;
		
		final HashMap<String, ByteArrayOutputStream> bytearrays = new HashMap<String, ByteArrayOutputStream>();
		for (byte[] data : bucket) {
			// A record is "tag;payload", split at the first ';'. Records with no ';', an empty tag
			// or an empty payload are dropped. Example: "qos;a1" then "qos;b2" give tag "qos" with
			// payload "a1b2".
			end = ByteBuilder.indexOf(data, 0, (byte)';');
			if (end > 0 && end + 1 < data.length) {
				final String tag = new String(data, 0, end);
				final int length = data.length - end - 1;
				ByteArrayOutputStream baos = bytearrays.get(tag);
				if (baos == null) {
					baos = new ByteArrayOutputStream();
					bytearrays.put(tag, baos);
				}
				try {
					baos.write(data, end + 1, length);
				} catch (final Exception e) {
					onException(e);
				}
			}
		}
		
		// Output order follows HashMap iteration, not file order; each tag becomes tag{header
		// payloads callback output}, with "" as header for an unregistered tag.
		for (Map.Entry<String, ByteArrayOutputStream> element : bytearrays.entrySet()) {
			final String tag = element.getKey();
			final ByteArrayOutputStream baos = element.getValue();
			_sb.append(tag).append("{");
			final String message = sME.getHeader(tag);
			_sb.append(message).append(baos.toString());			
			final TMMessage.CallBack callback = sME.getCallBack(tag);
			if (callback != null) {
				_sb.append(callback.onSend());				
			}
			_sb.append("}");
		}
	}

	public long getDatabaseSize() {
		// -1 signals an error; File.length gives 0 when the database file does not exist.
		long fSize = -1;
		try {
			final String dbName = getTMConfiguration().getDBName();
			final File dbFile = getAppContext().getDatabasePath(dbName);
			final File f = new File(dbFile.getPath());
			fSize = f.length();
		}catch (final Exception e) {
			onException(e);
		}
		return fSize; 
	}
	
	private void setPackageStats() {
		final PackageManager p = getAppContext().getPackageManager();
		try {
			final PackageInfo packageInfo = p.getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
			// getPackageSizeInfo is looked up by reflection and answers through the observer
			// later; if the lookup or call fails, the exception is collected and the sizes keep
			// their previous values.
			final Method methodMPSI = p.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
			final Object parameters = new IPackageStatsObserver.Stub() {
				@Override
				public void onGetStatsCompleted(final PackageStats pStats, final boolean mSucceeded) throws RemoteException {
					// Runs when the package manager reports back, which is after setPackageStats
					// has returned.
					setCacheSize(pStats.cacheSize);
					setCodeSize(pStats.codeSize);
					setDataSize(pStats.dataSize);
				}
			};
			methodMPSI.invoke(p, packageInfo.packageName, parameters);
		}catch (final Exception e) {
			onException(e);
		}
	}
	
	/** Requests the package sizes again */
	public void updatePackageStats() {
		setPackageStats();
	}
	
	public long getCacheSize() {
		return appCacheSize;
	}

	public void setCacheSize(final long _cacheSize) {
		appCacheSize = _cacheSize;
	}

	public long getCodeSize() {
		return appCodeSize;
	}

	public void setCodeSize(final long _codeSize) {
		appCodeSize = _codeSize;
	}

	public long getDataSize() {
		return appDataSize;
	}

	public void setDataSize(final long _dataSize) {
		appDataSize = _dataSize;
	}

	public long getLastCallTs() {
		// -1 means no monitor, no last-call entry, or a null last entry; otherwise the timestamp
		// of the array's last element.
		long lastTs = -1;
		if (monitor != null) {
			final CdrData[] arrCDR = monitor.getLastCall();
			if (arrCDR != null && arrCDR.length > 0) {
				final CdrData last = arrCDR[arrCDR.length - 1];
				if (last != null) {
					lastTs = last.getTimestamp();
				}
			}
		}
		return lastTs;
	}

	public int getLastCallDuration() {
		// Same fallback rules as getLastCallTs, returning the last element's value instead.
		int duration = -1;
		if (monitor != null) {
			final CdrData[] arrCDR = monitor.getLastCall();
			if (arrCDR != null && arrCDR.length > 0) {
				final CdrData last = arrCDR[arrCDR.length - 1];
				if (last != null) {
					duration = last.getValue();
				}
			}
		}
		return duration;
	}

	/**
	 * @return the isRIL_avail
	 */
	public boolean isRIL_avail() {
		return isRIL_avail;
	}

	/**
	 * @param isRIL_avail the isRIL_avail to set
	 */
	public void setRIL_avail(boolean isRIL_avail) {
		this.isRIL_avail = isRIL_avail;
	}
	
	private void checkRILavailable() {
		// Runs a logcat dump of the radio buffer on a separate thread so init does not wait for
		// the process.
		final Thread requestRIL = new Thread() {
			@Override
			public void run() {
				try {
					final String timeStamp = "time";
					final Process process = Runtime.getRuntime().exec("logcat -v " + timeStamp + " -d -b radio");
					final BufferedInputStream inputStream = new BufferedInputStream(process.getInputStream());
					final byte[] mybuffer = new byte[90];
					int read = 0;
					try {
						// Only output already buffered when available is checked counts; at most
						// 90 bytes are read, and any byte read marks RIL logs as present.
						if (inputStream.available() > 0) read = inputStream.read(mybuffer);
					} finally {
						// The process is destroyed and the stream closed even if reading throws.
						process.destroy();
						inputStream.close();
					}
					// The flag is only ever set to true here, never cleared.
					if (read > 0) {
						TMCoreMediator.getInstance().setRIL_avail(true);
					}
				} catch (final IOException e) {
					TMCoreMediator.onException(e);
				}
			}
		};
		requestRIL.start();
	}
	
}
