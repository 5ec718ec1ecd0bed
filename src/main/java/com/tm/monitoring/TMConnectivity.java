/*
 * Runs a periodic connection-setup test and records its outcome. update decides when a test is due
 * from elapsed time and an interval that a scheduled task may override, then captures the access
 * type and service state. It either calls start, which listens for signal strength and runs an
 * STHttpTask on a new thread against the configured URL, or calls stop directly with an empty
 * result. stop0 then builds a "conn{...}" message, stores it under MSG_TAG, saves a
 * ConnectionSetup row and prunes old rows. Fields set in update are read later by stop0, so each
 * report describes the test begun by the last due update.
 */
package com.tm.monitoring;

import android.content.Context;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.tm.prefs.local.LocalPreferences;
import com.tm.speedtest.STHttpConnectionResult;
import com.tm.speedtest.STHttpTask;
import com.tm.util.CellLocationContainer;
import com.tm.util.DataHelper;
import com.tm.util.Tools;
import com.tm.util.ToolsApi;

import java.util.TimeZone;

public final class TMConnectivity implements TMMessage {
	public static final String	MSG_TAG	= "ConnSetups";

	/**
	 * Connection flags are 1 or 0; access types use 2 for none, 0 for Wi-Fi, 1 for mobile and -1
	 * for out of service, with pre taken in update and post in stop0.
	 */
	int				accessTypePre,
					accessTypePost,
					mobileConnected,
					wifiConnected,
					roaming,
					serviceState;
	/**
	 * Written on the telephony callback and read in stop0; nothing resets it to null, so a reading
	 * from an earlier test can remain.
	 */
	SignalStrength	signalStrength;
	/**
	 * startTs is wall-clock time of the test start, used for the timestamp and task lookup;
	 * updatedTs is on the elapsed-realtime clock that update's ts is compared against; dbTs is the
	 * wall-clock time of the last database save.
	 */
	long			startTs,
					updatedTs,
					dbTs;

	/**
	 * Registered in start and removed at the end of stop0, so it only collects readings while a
	 * request runs.
	 */
	private final PhoneStateListener phoneListener = new PhoneStateListener() {
		@Override
		public void onSignalStrengthsChanged(final SignalStrength sigStr) {
			signalStrength = sigStr;
		};
	};

	public TMConnectivity() {
		// Backdating by half the interval makes the first test due 30 minutes after construction
		// with the one-hour default.
		updatedTs = SystemClock.elapsedRealtime() - getInterval() / 2;
	}

	public void start() {
		// Drops any CONNECTIVITY_FINISHED message still queued on the monitor handler before a new
		// request begins.
		TMCoreMediator.sME.monitor.handler.removeMessages(TMConstants.CONNECTIVITY_FINISHED);
		registerPhoneListener();
		final Runnable task = new STHttpTask(TMCoreMediator.sME.monitor.handler, getURL());
		final Thread thread = new Thread(task);
		thread.start();
	}

	public void stop(final STHttpConnectionResult result) {
		try {
			// Any exception goes to TMCoreMediator.onException instead of reaching the caller.
			stop0(result);
		} catch (final Exception e) {
			onError(e);
		}
	}

	public void stop0(final STHttpConnectionResult result) throws Exception {
		final boolean isWifi = ToolsApi.isCurrentConnectionWiFi();
		final boolean isMobile = ToolsApi.isCurrentConnectionMobile();

		// access types: 2 none, 0 wifi, 1 mobile, -1 out of service
		this.accessTypePost = 2;
		// Later checks win: with both Wi-Fi and mobile true the result is 1, and out of service
		// overrides both with -1.
		if (isWifi) {
			this.accessTypePost = 0;
		}
		if (isMobile) {
			this.accessTypePost = 1;
		}
		if (serviceState == ServiceState.STATE_OUT_OF_SERVICE) {
			this.accessTypePost = -1;
		}

		final StringBuilder builder = new StringBuilder();
		builder.append("conn{v{1}");
		builder.append(result.getMessage());

		TimeZone tz = TimeZone.getDefault();

		// The offset is taken at startTs so daylight saving applies as at the test start.
		final int tzOffset = tz.getOffset(startTs);
		String networkOperator = "";
		CellLocation cellLoc = null;
		final CellLocationContainer cell = new CellLocationContainer();
		int sigStr = 0;
		int netType = 0;
		long geoLoc = 0;
		// -1 marks a missing accuracy, speed or bearing; geoLoc stays 0 when no location is used.
		int geoAccuracy = -1;
		String geoProvider = "";
		int geoSpeed = -1;
		int geoBearing = -1;

		final Context context = TMCoreMediator.sME.context;
		final Object tmpObj = context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tmpObj != null) {
			final TelephonyManager tm = (TelephonyManager) tmpObj;
			networkOperator = tm.getNetworkOperator();
			// Cell data is read only when the cell-location permission is on; otherwise no cell
			// block is written.
			if (TMCoreMediator.getPermissionModule().isLocationCellEnabled()) {
				cellLoc = TMCoreMediator.getCellLocation(tm);
				cell.setCellLocation(cellLoc);
			}

			Location loc = null;

			if ( isLocationAccess() ) {
				loc = TMCoreMediator.getLatestLocation();
			}
			// Only fixes younger than 120000 ms are used: a 90-second-old fix fills the location
			// fields, a 150-second-old one leaves the defaults.
			if (loc != null && (System.currentTimeMillis() - loc.getTime()) < 120000) {
				final double lat = loc.getLatitude();
				final double lon = loc.getLongitude();
				final float acc = loc.getAccuracy();
				geoLoc = Tools.encodeGeoLoc(lat, lon);
				// An accuracy of 0 is treated as missing.
				if (loc.hasAccuracy() && acc > 0.0) {
					geoAccuracy = (int) acc;
				} else {
					geoAccuracy = -1;
				}
				geoProvider = loc.getProvider();
				if (loc.hasSpeed()) {
					geoSpeed = (int) loc.getSpeed();
				}
				if (loc.hasBearing()) {
					geoBearing = (int) loc.getBearing();
				}
			}
			netType = tm.getNetworkType();

			if (signalStrength != null) {
				// Stays 0 unless the listener has delivered a reading.
				sigStr = ToolsApi.getSignalStrength(signalStrength, netType);
			}

		}

		// Speed and bearing are packed with the same encoder as coordinates, both -1 when absent.
		final long geoSpeedBearing = Tools.encodeGeoLoc(geoSpeed, geoBearing);

		// Fields are positional and separated by #, so their order is part of the message layout.
		builder.append("env{");
		builder.append(Tools.timeToHex(startTs, tzOffset));
		builder.append("#");
		builder.append(networkOperator == null ? "" : networkOperator);
		builder.append("#");
		builder.append(netType);
		builder.append("#");
		builder.append(sigStr);
		builder.append("#");
		builder.append(geoLoc);
		builder.append("#");
		builder.append(geoAccuracy);
		builder.append("#");
		builder.append(geoProvider == null ? "" : geoProvider);
		builder.append("#");
		builder.append(this.accessTypePre);
		builder.append("#");
		builder.append(this.accessTypePost);
		builder.append("#");
		builder.append(geoSpeedBearing);
		builder.append("}");

		if (cellLoc != null) {
			builder.append("cell{");
			builder.append(cell.toString());
			builder.append("}");
		}

		// LTE detail is added only on an LTE network type with a signal reading.
		if (ToolsApi.isLTE(netType) && signalStrength != null) {
			String mLteSignal = ToolsApi.getLteSignalStrength(signalStrength, netType);
			builder.append(mLteSignal);
		}

		// Append Wifi
		final StringBuilder wifiTmp = TMCoreMediator.sME.monitor.mNetworks.getSummary();
		if (wifiTmp != null) {
			builder.append(wifiTmp);
		}

		// Append wifi state
		final Object tmpObj2 = context.getSystemService(Context.WIFI_SERVICE);
		if (tmpObj2 != null) {
			final WifiManager tm = (WifiManager) tmpObj2;
			builder.append("ws{" + tm.getWifiState() + "}");
		}

		// Display
		builder.append("dp{"+ (LocalPreferences.getDisplayState() ? "1" : "0") + "}");

		// Battery
		builder.append(BatteryInfo.getBattery());

		// Qos
		builder.append(TMCoreMediator.sME.monitor.mQOS.triggerConnect());

		// Alternative speedtest parameters
		final TMScheduledTask task = currentTask(startTs, mobileConnected, wifiConnected);
		// The task is looked up with the connection flags captured in update; the block gives its
		// identifier, its test interval and the default interval.
		if (task != null) {
			builder.append("tsk{");
			builder.append(task.identifier);
			builder.append("#");
			builder.append(task.connTestInterval);
			builder.append("#");
			builder.append(getInterval());
			builder.append("}");
		}

		builder.append("}");
		TMCoreMediator.sME.store(TMConnectivity.MSG_TAG, builder.toString());
		// Removed only after the message is built, so the signal reading spans the whole request.
		removePhoneListener();
		final ConnectionSetup connsetup = new ConnectionSetup();
		connsetup.ts = startTs;
		connsetup.networkOperator = networkOperator;
		connsetup.networkType = netType;
		connsetup.cell.setCellLocation(cellLoc);
		connsetup.signalStrength = sigStr;
		connsetup.geoLocation = geoLoc;
		connsetup.geoAccuracy = geoAccuracy;
		connsetup.geoProvider = geoProvider;
		// delay and totalDelay both receive the same result delay.
		connsetup.delay = result.getDelay();
		connsetup.totalDelay = result.getDelay();
		connsetup.errorCode = result.getErrorCode();
		connsetup.accessTypePre = this.accessTypePre;
		connsetup.accessTypePost = this.accessTypePost;
		connsetup.httpCode = result.getHttpCode();
		connsetup.length = result.getContentLength();
		connsetup.errorMsg = result.getErrorMessage();

		final DataHelper monitorData = TMCoreMediator.getDataHelper();
		if (monitorData != null) {
			monitorData.saveConnSetup(connsetup);
			// Every save is followed by removeConnSetups with CONN_SETUP_STORE_DAYS (60).
			monitorData.removeConnSetups(TMConstants.CONN_SETUP_STORE_DAYS);
			dbTs = System.currentTimeMillis();
		}

		// Only a test with error code 0 while the current connection is mobile calls
		// checkToResolveTicket(3).
		if (result.getErrorCode() == 0 && ToolsApi.isCurrentConnectionMobile()) {
			final TMMonitor tmMonitor = TMCoreMediator.getMonitor();
			if (tmMonitor != null) {
				final TMFeedbackTicketTrace trace = tmMonitor.getTMFeedbackTicketTrace();
				if (trace != null) {
					trace.checkToResolveTicket(3);
				}
			}
		}
	}

	private void registerPhoneListener() {
		final TelephonyManager man = (TelephonyManager) TMCoreMediator.sME.context.getSystemService(Context.TELEPHONY_SERVICE);
		if (man != null) {
			man.listen(phoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		}
	}

	private void removePhoneListener() {
		final TelephonyManager man = (TelephonyManager) TMCoreMediator.sME.context.getSystemService(Context.TELEPHONY_SERVICE);
		if (man != null) {
			man.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		}
	}

	@Override
	public String getTag() {
		return TMConnectivity.MSG_TAG;
	}

	/**
	 * Computed once when the object is built, so a later change of the configured URL does not
	 * change the header.
	 */
	private final String	header	= "v{10}url{" + getURL() + "}";

	@Override
	public String getHeader() {
		return header;
	}

	@Override
	public CallBack getCallBack() {
		return null;
	}

	public void update(final long ts) {
		// elapsed uses the caller's ts clock against updatedTs, not wall-clock time.
		final long elapsed = ts - updatedTs;
		final long tmillis = System.currentTimeMillis();

		wifiConnected = ToolsApi.isCurrentConnectionWiFi() ? 1 : 0;
		mobileConnected = ToolsApi.isCurrentConnectionMobile() ? 1 : 0;
		roaming = ToolsApi.isCurrentConnectionRoaming() ? 1 : 0;

		// Alternative speedtest parameters
		final int interval = TMConnectivity.currentInterval(this, tmillis, mobileConnected, wifiConnected);

		if (elapsed >= interval) {
			// When the preference is off, updatedTs is not advanced, so the check repeats on every
			// call until it is turned on.
			if (LocalPreferences.isConnectTest()) {
				updatedTs = ts;
				startTs = tmillis;

				final ServiceState state = TMCoreMediator.sME.monitor.getLatestServiceState();
				// With no known state it stays 0, which is ServiceState.STATE_IN_SERVICE, so the
				// test can still start.
				serviceState = 0;
				if (state != null) {
					serviceState = state.getState();
				}

				// Each active link needs its own permission; one refusal blocks the whole test.
				boolean fStartCheck = true;
				this.accessTypePre = 2;
				if (wifiConnected > 0) {
					fStartCheck &= isWiFiEnabled();
					this.accessTypePre = 0;
				}
				if (mobileConnected > 0) {
					fStartCheck &= isMobileEnabled();
					this.accessTypePre = 1;
				}
				if (serviceState == ServiceState.STATE_OUT_OF_SERVICE) {
					this.accessTypePre = -1;
				}
				// The roaming permission matters only when not on Wi-Fi.
				if (wifiConnected == 0 && roaming > 0) {
					// check on current connection and on roaming setting
					fStartCheck &= isRoamingEnabled();
				}

				// If refused, updatedTs has already moved, so nothing is stored and the next try
				// waits a full interval.
				if (fStartCheck) {
					// Otherwise stop runs at once with an empty result, so an out-of-service or
					// unconnected test is still recorded.
					if (serviceState == ServiceState.STATE_IN_SERVICE && (mobileConnected > 0 || wifiConnected > 0)) {
						this.start();
					} else {
						this.stop(new STHttpConnectionResult());
					}
				}
			}
		}
	}

	/**
	 * When both flags are set the mobile task replaces the Wi-Fi one; with neither set the result
	 * is null.
	 */
	private static TMScheduledTask currentTask(final long tstamp, final int mobile, final int wifi) {
		TMScheduledTask task = null;
		if (wifi > 0) {
			task = TMCoreMediator.sME.scheduler.getTaskWifi(tstamp);
		}

		if (mobile > 0) {
			task = TMCoreMediator.sME.scheduler.getTaskMobile(tstamp);
		}
		return task;
	}

	/**
	 * A task overrides only when hasConnTestInterval is set, e.g. a connTestInterval of 900000
	 * makes a test due every 15 minutes.
	 */
	private static int currentInterval(final TMConnectivity monitor, final long tstamp, final int mobile, final int wifi) {
		int interval = monitor.getInterval();

		final TMScheduledTask task = TMConnectivity.currentTask(tstamp, mobile, wifi);
		if (task != null) {
			if (task.hasConnTestInterval) {
				interval = task.connTestInterval;
			}
		}
		return interval;
	}

	private static void onError(final Exception e) {
		TMCoreMediator.onException(e);
	}

	private boolean isWiFiEnabled() {
		return TMCoreMediator.getPermissionModule().isConnectionTestWiFiEnabled();

	}

	private boolean isMobileEnabled() {
		return TMCoreMediator.getPermissionModule().isConnectionTestMobileEnabled();
	}

	private boolean isRoamingEnabled() {
		return TMCoreMediator.getPermissionModule().isConnectionTestRoamingEnabled();
	}

	private int getInterval() {
		return TMConstants.CONN_SETUP_INTERVAL;
	}

	private String getURL() {
		return TMCoreMediator.getTMConfiguration().getConnTestUrl();
	}

	/**
	 * Either Wi-Fi or GPS location permission is enough to read the latest location.
	 */
	private boolean isLocationAccess() {
		return TMCoreMediator.getPermissionModule().isLocationWifiEnabled() ||
		TMCoreMediator.getPermissionModule().isLocationGpsEnabled();
	}

	/**
	 * Clears all ConnSetups from the database.
	 */
	public void clearAllConnSetups() {
		// Does nothing when no DataHelper is available.
		final DataHelper monitorData = TMCoreMediator.getDataHelper();
		if (monitorData != null) {
			monitorData.deleteConnSetups();
		}
	}
}
