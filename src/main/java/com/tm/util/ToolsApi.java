/*
 * Static helpers that read Android system services (Wi-Fi, connectivity, telephony, location,
 * window, settings and the telephony content provider) and turn the results into the app's own
 * constants, strings and flags. Most methods get their Context from
 * TMCoreMediator.getAppContext(), catch exceptions, and return a default such as false, null, 0 or
 * -1 instead of failing. Location data flows through a chain: getLatestLocation weighs the
 * location trace's appended fix against getLastKnownLocation using isBetter. getLastKnownLocation
 * filters each provider's fix through checkLocationIsConfigured, which reads the PermissionModule
 * flags. getCountryCode builds on getLatestLocation, and isFeedbackAvailable builds on
 * getCountryCode.
 */
package com.tm.util;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.tm.location.LocationTrace;
import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMMonitor;
import com.tm.permission.PermissionModule;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * Every member is static, so callers use the class without creating an instance.
 */
public class ToolsApi {

	/* Abstraction layer from IDs that may change over different SDK versions for LocationProviders */
	public static final byte LOCATION_PROVIDER_ID_UNKNOWN = 0x0;
	/**
	 * LocationProviderToProviderId returns these codes. Any provider name other than the three it
	 * matches gives UNKNOWN (0), and a null provider gives NULL (1).
	 */
	public static final byte LOCATION_PROVIDER_ID_NULL = 0x1;
	public static final byte LOCATION_PROVIDER_ID_NETWORK = 0x2;
	public static final byte LOCATION_PROVIDER_ID_GPS = 0x3;
	public static final byte LOCATION_PROVIDER_ID_PASSIVE = 0x4;

	/**
	 * getImportance returns these stable codes for the platform's RunningAppProcessInfo importance
	 * values. Any code it does not map gives IMPORTANCE_UNKNOWN (-1).
	 */
	public static final int IMPORTANCE_BACKGROUND = 1;
	public static final int IMPORTANCE_EMPTY = 2;
	public static final int IMPORTANCE_FOREGROUND = 3;
	public static final int IMPORTANCE_PERCEPTIBLE = 4;
	public static final int IMPORTANCE_SERVICE = 5;
	public static final int IMPORTANCE_VISIBLE = 6;
	public static final int IMPORTANCE_UNKNOWN = -1;

	/* Abstraction layer from IDs that may change over different SDK versions for NetworkType */
	public static final int NETWORK_TYPE_UNKNOWN = 0;
	/**
	 * getNetworkType returns the raw TelephonyManager code unchanged, so these values must stay
	 * equal to the platform's NETWORK_TYPE codes. Otherwise the switches in getNetworkTypeName and
	 * getSignalStrength will not match.
	 */
	public static final int NETWORK_TYPE_GPRS = 1;
	public static final int NETWORK_TYPE_EDGE = 2;
	public static final int NETWORK_TYPE_UMTS = 3; 
	public static final int NETWORK_TYPE_CDMA = 4;
	public static final int NETWORK_TYPE_EVDO_0 = 5;
	public static final int NETWORK_TYPE_EVDO_A = 6;
	public static final int NETWORK_TYPE_1xRTT = 7;
	public static final int NETWORK_TYPE_HSDPA = 8;
	public static final int NETWORK_TYPE_HSUPA = 9;
	public static final int NETWORK_TYPE_HSPA = 10;
	public static final int NETWORK_TYPE_IDEN = 11;
	public static final int NETWORK_TYPE_EVDO_B = 12;
	public static final int NETWORK_TYPE_LTE = 13;
	public static final int NETWORK_TYPE_EHRPD = 14;
	public static final int NETWORK_TYPE_HSPAP = 15;
	private final static String ClassName = ToolsApi.class.getSimpleName();

	private static ToneGenerator mToneGenerator;
	/**
	 * Log tag used by every LOG call in this class.
	 */
	private final static String TAG = "RO.Tools";

	private static int mLatestToneGeneratorVolume;

	/**
	 * Returns the Wi-Fi DHCP gateway as dotted IPv4 text. It returns an empty string when there is
	 * no WifiManager or no DhcpInfo.
	 */
	public static String gatewayAddress(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		StringBuilder strGateway = new StringBuilder();

		if (wifiManager != null) {
			DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
			if (dhcpInfo != null) {
				int iGateway = dhcpInfo.gateway;
				// the lowest byte holds the first octet
				strGateway.append(iGateway & 0xff).append(".").append(iGateway >> 8 & 0xff).append(".").append(iGateway >> 16 & 0xff).append(".")
						.append(iGateway >> 24 & 0xff);
			}
		}
		return strGateway.toString();
	}

	public static void playTone(int _iSoundExtent) {
	}

	private static void playTone(int _toneId, int _durationMillisec, int _iVolume) {
	}

	/**
	 * Single source of the API level for the version checks in startIntentAppDetailsSettings.
	 */
	public static int getSdkInt() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Returns the device ID as a number, or 0 when any step throws. That covers a missing
	 * TelephonyManager, a null ID (Long.parseLong(null) throws NumberFormatException) and
	 * non-decimal text.
	 */
	public static long imei(final Context context) {
		long i = 0;
		try {
			final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imeiText = tm.getDeviceId();
			if (imeiText != null) {
				// Only the first 14 characters are kept. A 15-digit IMEI loses its last digit,
				// which the IMEI standard defines as a check digit, and 14 digits always fit in a
				// long.
				if (imeiText.length() > 14) {
					imeiText = imeiText.substring(0, 14);
				}
			}
			i = Long.parseLong(imeiText);
		} catch (final Exception e) {
		}
		return i;
	}

	/**
	 * Start the installed app details activity (InstalledAppDetails on SDK 8, APPLICATION_DETAILS_SETTINGS on SDK 9+).
	 * 
	 * @param _ctx
	 * @param _appPackageName
	 * @return false if package not found or the SDK is older than 8
	 */
	public static boolean startIntentAppDetailsSettings(Context _ctx, String _appPackageName) {
		boolean b = false;
		try {
			final int iSdkInt = getSdkInt();
			// On exactly API 8, the settings app's InstalledAppDetails activity is started by
			// explicit class name with the package in a "pkg" extra. API 9 and later use the
			// public action with a "package:" URI. Anything older returns false without trying.
			if (iSdkInt == Build.VERSION_CODES.FROYO) {
				Intent AppInfoIntent = new Intent(android.content.Intent.ACTION_VIEW);
				AppInfoIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
				AppInfoIntent.putExtra("pkg", _appPackageName);
				_ctx.startActivity(AppInfoIntent);
			}
			else if (iSdkInt >= Build.VERSION_CODES.GINGERBREAD) {
				_ctx.startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + _appPackageName)));
			}
			else {
				return b;
			}

			// Reached only when startActivity did not throw. A missing activity or package lands
			// in the catch, is logged, and leaves the result false.
			b = true;

		} catch (Exception e) {
			LOG.stackTrace(TAG, e, ClassName + ": could not find package: " + _appPackageName);
		}
		return b;
	}

	/**
	 * Compares the provider name as a case-sensitive literal. Names such as "fused" map to
	 * UNKNOWN. _loc must not be null, because getProvider() is called on it outside any try.
	 */
	public static byte LocationProviderToProviderId(Location _loc) {

		byte providerId = ToolsApi.LOCATION_PROVIDER_ID_UNKNOWN;

		if (_loc.getProvider() == null) {
			providerId = ToolsApi.LOCATION_PROVIDER_ID_NULL;
		}
		else if (_loc.getProvider().equals("network")) {
			providerId = ToolsApi.LOCATION_PROVIDER_ID_NETWORK;
		}
		else if (_loc.getProvider().equals("gps")) {
			providerId = ToolsApi.LOCATION_PROVIDER_ID_GPS;
		}
		else if (_loc.getProvider().equals("passive")) {
			providerId = ToolsApi.LOCATION_PROVIDER_ID_PASSIVE;
		}

		return providerId;
	}

	/**
	 * A connected Wi-Fi network always counts as ready. Any other connected type counts as ready
	 * only when telephony reports no roaming. No active network, a disconnected one, or any
	 * exception gives false.
	 */
	public static boolean isCurrentConnectionReadyForUpload() {

		boolean bReady = false;

		try {
			ConnectivityManager connManager = (ConnectivityManager) TMCoreMediator.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connManager.getActiveNetworkInfo();

			if (info != null && info.isConnected()) {
				int iNetworkTypeId = info.getType();

				if (iNetworkTypeId == ConnectivityManager.TYPE_WIFI) {
					bReady = true;
				}
				else {
					TelephonyManager manager = (TelephonyManager) TMCoreMediator.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
					boolean isRoaming = manager.isNetworkRoaming();

					if (!isRoaming) {
						bReady = true;
					}
				}
			}
		} catch (Exception e) {
		}

		return bReady;
	}

	/**
	 * Reports telephony roaming whether or not the active connection is mobile. It returns false
	 * when the lookup throws.
	 */
	public static boolean isCurrentConnectionRoaming() {
		boolean bRoaming = false;
		try {

			TelephonyManager manager = (TelephonyManager) TMCoreMediator.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
			bRoaming = manager.isNetworkRoaming();

		} catch (Exception e) {
		}

		return bRoaming;
	}

	/**
	 * With no active network, getActiveNetworkInfo returns null. The resulting exception is
	 * caught, so the result is false.
	 */
	public static boolean isCurrentConnectionWiFi() {
		boolean bWiFi = false;

		try {
			ConnectivityManager connManager = (ConnectivityManager) TMCoreMediator.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connManager.getActiveNetworkInfo();

			if (info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected()) {
				bWiFi = true;
			}
		} catch (Exception e) {
		}

		return bWiFi;
	}

	/**
	 * All five mobile sub-types count as mobile. As in isCurrentConnectionWiFi, having no active
	 * network ends in the catch and gives false.
	 */
	public static boolean isCurrentConnectionMobile() {
		boolean bMobile = false;

		try {
			ConnectivityManager connManager = (ConnectivityManager) TMCoreMediator.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connManager.getActiveNetworkInfo();

			switch (info.getType()) {
				case ConnectivityManager.TYPE_MOBILE:
					bMobile = true;
					break;
				case ConnectivityManager.TYPE_MOBILE_DUN:
					bMobile = true;
					break;
				case ConnectivityManager.TYPE_MOBILE_HIPRI:
					bMobile = true;
					break;
				case ConnectivityManager.TYPE_MOBILE_MMS:
					bMobile = true;
					break;
				case ConnectivityManager.TYPE_MOBILE_SUPL:
					bMobile = true;
					break;
				default:
					bMobile = false;
					break;
			}
		} catch (Exception e) {
		}

		return bMobile;
	}

	/**
	 * Returns null if the service lookup throws, after reporting the exception to TMCoreMediator
	 * and logging a warning.
	 */
	public static WifiManager getWifimanager() {
		WifiManager mgr = null;

		try {
			mgr = (WifiManager) TMCoreMediator.getAppContext().getSystemService(Context.WIFI_SERVICE);
		} catch (Exception e) {
			TMCoreMediator.onException(e);
			LOG.ww(TAG, e.toString());
		}

		return (mgr);
	}

	/**
	 * Returns the current Wi-Fi connection info, or null when the lookup throws.
	 */
	public static WifiInfo getWifiInfo() {
		WifiInfo inf = null;
		try {
			WifiManager wmgr = (WifiManager) TMCoreMediator.getAppContext().getSystemService(Context.WIFI_SERVICE);
			inf = wmgr.getConnectionInfo();
		} catch (Exception e) {
			TMCoreMediator.onException(e);
			LOG.ww(TAG, e.toString());
		}
		return inf;
	}

	/**
	 * True only when there is an active network of any type and it is connected. The service and
	 * network lookups sit outside the try, so exceptions there reach the caller.
	 */
	public static boolean isRadioOn() {

		ConnectivityManager connManager = (ConnectivityManager) TMCoreMediator.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();

		try {
			if (info != null && info.isConnected()) {
				return info.isConnected();
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Gives a readable label for a network code. Codes outside 0..15 give "UNKNOWN", and 15 gives
	 * "HSPA+".
	 */
	public static String getNetworkTypeName(int iNetworkTypeId) {
		String strNetworkName = "UNKNOWN";

		switch (iNetworkTypeId) {
			case NETWORK_TYPE_UNKNOWN:
				strNetworkName = "UNKNOWN";
				break;
			case NETWORK_TYPE_GPRS:
				strNetworkName = "GPRS";
				break;
			case NETWORK_TYPE_EDGE:
				strNetworkName = "EDGE";
				break;
			case NETWORK_TYPE_UMTS:
				strNetworkName = "UMTS";
				break;
			case NETWORK_TYPE_CDMA:
				strNetworkName = "CDMA";
				break;
			case NETWORK_TYPE_EVDO_0:
				strNetworkName = "CDMA - EvDo rev. 0";
				break;
			case NETWORK_TYPE_EVDO_A:
				strNetworkName = "CDMA - EvDo rev. A";
				break;
			case NETWORK_TYPE_HSDPA:
				strNetworkName = "HSDPA";
				break;
			case NETWORK_TYPE_HSPA:
				strNetworkName = "HSPA";
				break;
			case NETWORK_TYPE_HSUPA:
				strNetworkName = "HSUPA";
				break;
			case NETWORK_TYPE_IDEN:
				strNetworkName = "IDEN";
				break;
			case NETWORK_TYPE_EVDO_B:
				strNetworkName = "CDMA - EvDo rev. B";
				break;
			case NETWORK_TYPE_LTE:
				strNetworkName = "LTE";
				break;
			case NETWORK_TYPE_EHRPD:
				strNetworkName = "EHRPD";
				break;
			case NETWORK_TYPE_1xRTT:
				strNetworkName = "CDMA - 1xRTT";
				break;
			case NETWORK_TYPE_HSPAP:
				strNetworkName = "HSPA+";
				break;
			default:
				strNetworkName = "UNKNOWN";
				break;
		}
		return strNetworkName;
	}

	/**
	 * Returns TelephonyManager's raw code, or NETWORK_TYPE_UNKNOWN (0) when the lookup throws.
	 */
	public static int getNetworkType(Context context) {
		int iNetworkType = NETWORK_TYPE_UNKNOWN;
		try {
			final TelephonyManager phonemgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			iNetworkType = phonemgr.getNetworkType();
		} catch (Exception e) {
		}
		return iNetworkType;
	}

	/**
	 * The GSM/UMTS family returns getGsmSignalStrength, which is an ASU reading rather than dBm.
	 * CDMA and 1xRTT return the CDMA dBm, and the three EvDo revisions return the EvDo dBm. There
	 * is no default branch, so HSPAP and unlisted codes keep -1.
	 */
	public static int getSignalStrength(SignalStrength _signalStrength, int _iNetworkType) {

		int iDbm = -1; // dbm = -1: no signal or
						// N/A

		switch (_iNetworkType) {
			case NETWORK_TYPE_GPRS:
			case NETWORK_TYPE_EDGE:
			case NETWORK_TYPE_UMTS:
			case NETWORK_TYPE_HSPA:
			case NETWORK_TYPE_HSDPA:
			case NETWORK_TYPE_HSUPA:
				iDbm = _signalStrength.getGsmSignalStrength();
				break;
			case NETWORK_TYPE_CDMA:
				iDbm = _signalStrength.getCdmaDbm();
				break;
			case NETWORK_TYPE_EVDO_0:
			case NETWORK_TYPE_EVDO_A:
			case NETWORK_TYPE_EVDO_B:
				iDbm = _signalStrength.getEvdoDbm();
				break;
			case NETWORK_TYPE_1xRTT:
				iDbm = _signalStrength.getCdmaDbm();
				break;
			case NETWORK_TYPE_LTE:
				// LTE values are parsed from the textual representation
				String strSignal = _signalStrength.toString();
				// The value is taken from token 9, and only when there are more than 13
				// space-separated tokens. A non-numeric token makes Integer.parseInt throw, and
				// nothing in this method catches it.
				String[] parts = strSignal.split(" ");
				if (parts != null && parts.length > 13) {
					iDbm = Integer.parseInt(parts[9]);
				}
				break;
			case NETWORK_TYPE_IDEN:
			case NETWORK_TYPE_EHRPD:
			case NETWORK_TYPE_UNKNOWN:
				iDbm = -1;
				break;
		}

		return iDbm;
	}

	/**
	 * Builds a tagged text form of the signal. LTE wraps the whole toString() in "LTEsig2{...}".
	 * GSM gives "sg{n}" unless n is -1 or 99. Everything else gives "s1{cdma#evdo}" unless both
	 * values are -1; for example, -85 and -1 give "s1{-85#-1}". It returns null for a null input
	 * or when no value is usable.
	 */
	public static CharSequence getSignalStrength2(SignalStrength _sigStrength, int _networkType) {
		String strSigStrength = null;

		if (_sigStrength != null) {
			if (_networkType == NETWORK_TYPE_LTE) {
				strSigStrength = "LTEsig2{" + _sigStrength.toString() + "}";
			}
			else if (_sigStrength.isGsm()) {
				final int iGsmSig = _sigStrength.getGsmSignalStrength();
				if (iGsmSig != -1 && iGsmSig != 99) {
					strSigStrength = "sg{" + iGsmSig + "}";
				}

			}
			else {
				final int cdmaDbm = _sigStrength.getCdmaDbm();
				final int evdoDbm = _sigStrength.getEvdoDbm();
				if (cdmaDbm != -1 || evdoDbm != -1) {
					strSigStrength = "s1{" + cdmaDbm + "#" + evdoDbm + "}";
				}
			}
		}

		return strSigStrength;

	}

	/**
	 * For LTE only, joins tokens 8 to 11 of toString() with '|'. It needs at least 13 tokens, one
	 * fewer than getSignalStrength requires, and otherwise returns null.
	 */
	public static String getLteSignalStrength(SignalStrength _signalStrength, int _iNetworkType) {

		String signalStrength = null;
		if (_signalStrength != null && _iNetworkType == NETWORK_TYPE_LTE) {

			String[] split = _signalStrength.toString().split(" ");

			if (split != null && split.length >= 13) {
				signalStrength = "LTEsig{" + split[8] + "|" + split[9] + "|" + split[10] + "|" + split[11] + "}";
			}
		}

		return signalStrength;
	}

	public static boolean isLTE(int _iNetworkType) {
		return _iNetworkType == NETWORK_TYPE_LTE;
	}

	/**
	 * Asks the Geocoder for the country of the latest location, taking one result. Geocoder errors
	 * are swallowed, and the call may block while the lookup runs.
	 */
	public static String getCountryCode() {
		String strCountryCode = null;

		final Location loc = ToolsApi.getLatestLocation();
		if (loc != null) {
			final double lattitude = loc.getLatitude();
			final double longitude = loc.getLongitude();

			try {
				Geocoder geoCoder = new Geocoder(TMCoreMediator.getAppContext());
				List<Address> matches = geoCoder.getFromLocation(lattitude, longitude, 1);
				if (matches != null && matches.size() > 0) {
					final Address bestMatch = matches.get(0);
					if (bestMatch != null) {
						strCountryCode = bestMatch.getCountryCode();
					}
				}
			} catch (Exception e) {
			}
		}

		// Falls back to the telephony network country when there was no location, no match or a
		// failure. The result is null only when this fallback also throws.
		if (strCountryCode == null) {

			try {

				TelephonyManager manager = (TelephonyManager) TMCoreMediator.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
				strCountryCode = manager.getNetworkCountryIso();

			} catch (Exception e) {
				TMCoreMediator.onException(e);
			}
		}

		return strCountryCode;
	}

	/**
	 * True only when a country code of exactly two characters is found. A null code or an empty
	 * string from telephony gives false. Which country it is does not matter.
	 */
	public static boolean isFeedbackAvailable() {
		boolean bFeedbackAllowed = false;

		final String strCc = ToolsApi.getCountryCode();
		if (strCc != null) {

			int length = strCc.length();

			if (length == 2) {
				bFeedbackAllowed = true;
			}
		}

		return bFeedbackAllowed;
	}

	/**
	 * Returns null without querying anything unless GPS or Wi-Fi location is enabled in the
	 * permission configuration. Otherwise it compares the location trace's appended fix with the
	 * newest last-known fix.
	 */
	public static Location getLatestLocation() {
		Location location = null;

		final PermissionModule perm = TMCoreMediator.getPermissionModule();

		if (perm.isLocationGpsEnabled() || perm.isLocationWifiEnabled()) {
			LocationTrace locTrace = TMCoreMediator.getInstance().getLocationTrace();
			location = locTrace.getAppendedLocation();

			final Location locLatest = getLastKnownLocation();
			if (location != null && locLatest != null) {
				// isBetter takes the trace fix as the new one. For example, if the trace fix is 20
				// m accurate and the last-known fix is 30 m, both within two minutes, then
				// (20-30)/4 truncates to -2, so the trace fix is kept.
				if (!isBetter(location, locLatest)) {
					location = locLatest;
				}
				// else keep the location from the location-trace
			}
			else {
				// When either fix is missing, the last-known fix is used. A trace fix with no
				// last-known fix therefore yields null.
				location = locLatest;
			}
		}

		return location;

	}

	public static StringBuilder getLatestWifi() {
		return TMCoreMediator.getInstance().getWifi();
	}

	/**
	 * Returns the most recent last known location over all providers.
	 * 
	 * @return the most recent location or null
	 */
	public static Location getLastKnownLocation() {

		// Walks every provider the LocationManager lists, whether enabled or not. An exception
		// from one provider, including one from checkLocationIsConfigured, is reported and that
		// provider is skipped.
		Location bestLocation = null;
		LocationManager manager = (LocationManager) TMCoreMediator.getAppContext().getSystemService(Context.LOCATION_SERVICE);

		List<String> prvs = manager.getAllProviders();

		for (String provider : prvs) {
			try {
				final Location location = checkLocationIsConfigured(provider, manager.getLastKnownLocation(provider));

				if (location != null) {
					LOG.dd(TAG, "getLastKnownLocation[prv=" + provider + "]: " + new Date(location.getTime()));
					// A strict comparison, so on equal timestamps the fix from the provider
					// earlier in the list is kept.
					if (bestLocation == null || location.getTime() > bestLocation.getTime()) {
						bestLocation = location;
					}
				}
				else {
					LOG.dd(TAG, "getLastKnownLocation[prv=" + provider + "]: null");
				}

			} catch (Exception e) {
				TMCoreMediator.onException(e);
				LOG.dd(TAG, "getLastKnownLocation[prv=" + provider + "]: " + e.toString());
			}
		}

		return bestLocation;
	}

	/**
	 * Checks the provider and the location against the configured location permissions.
	 * 
	 * @param provider
	 * @param location
	 * @return the location, or null where the configuration does not allow its provider
	 */
	public static Location checkLocationIsConfigured(String provider, Location location) {

		// The network provider is gated by the Wi-Fi flag. Boolean values unbox in the conditions
		// below.
		final PermissionModule perm = TMCoreMediator.getPermissionModule();
		Boolean gpsEnabledByConfig = perm.isLocationGpsEnabled();
		Boolean wifiEnabledByConfig = perm.isLocationWifiEnabled();

		if (LocationManager.GPS_PROVIDER.equals(provider) && !gpsEnabledByConfig) {
			location = null;
		}
		if (LocationManager.NETWORK_PROVIDER.equals(provider) && !wifiEnabledByConfig) {
			location = null;
		}
		// The passive provider relays fixes from other providers, so the fix's own provider
		// decides whether it is allowed.
		if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
			// throws for a passive location that is null at this point
			if (LocationManager.GPS_PROVIDER.equals(location.getProvider()) && !gpsEnabledByConfig) {
				location = null;
			}
			else if (LocationManager.NETWORK_PROVIDER.equals(location.getProvider()) && !wifiEnabledByConfig) {
				location = null;
			}
		}
		return location;
	}

	/**
	 * Registers the TMMonitor listener for network-provider updates with no minimum time and no
	 * minimum distance. A failure to register, such as a missing permission, is only logged.
	 */
	public static void setLocationUpdateImmediate() {

		final LocationManager manager = (LocationManager) TMCoreMediator.getAppContext().getSystemService(Context.LOCATION_SERVICE);
		try {
			// get the location pushed through our listener
			final TMMonitor monitor = TMCoreMediator.getMonitor();
			long minTimeMilliSec = 0; // request as often as possible
			float minDistance = 0; // no minimum distance - only time-based updates

			manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTimeMilliSec, minDistance, monitor);

		} catch (Exception e) {
			LOG.dd(TAG, "setLocationUpdate[prv=" + LocationManager.NETWORK_PROVIDER + "]: " + e.toString());
		}
	}

	public static void setLocationUpdateDefault() {

		final LocationManager manager = (LocationManager) TMCoreMediator.getAppContext().getSystemService(Context.LOCATION_SERVICE);
		try {
			final TMMonitor monitor = TMCoreMediator.getMonitor();
			// minTime is in milliseconds, so this asks for updates no more often than every 60 ms.
			// It uses the same provider and listener as setLocationUpdateImmediate.
			long minTimeMilliSec = 60;
			float minDistance = 0; // no minimum distance - only time-based updates
			manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTimeMilliSec, minDistance, monitor);

		} catch (Exception e) {
			LOG.dd(TAG, "setLocationUpdate[prv=" + LocationManager.NETWORK_PROVIDER + "]: " + e.toString());
		}
	}

	/**
	 * Determines whether one Location reading is better than the current Location fix
	 * 
	 * @param location
	 *            The new Location that you want to evaluate
	 * @param currentBestLocation
	 *            The current Location fix, to which you want to compare the new one
	 */
	public static boolean isBetter(Location location, Location currentBestLocation) {
		// The time window is checked first, and accuracy is compared only within it. A fix 150,000
		// ms newer wins at once because that exceeds 120,000 ms. A fix more than 120,000 ms older
		// always loses. When neither fix has an accuracy value, any newer fix within the window
		// wins.
		boolean isBetterLoc = false;
		final int twoMinutes = 1000 * 60 * 2;

		// Kept as long, since gaps can exceed the int range of 2^31 ms (about 24.8 days).
		long iTimeDeltaMillisec = location.getTime() - currentBestLocation.getTime();

		if (iTimeDeltaMillisec > twoMinutes) {
			// the new location is more than two minutes newer
			isBetterLoc = true;
		}
		else if (iTimeDeltaMillisec < -twoMinutes) {
			// the new location is more than two minutes older, it must be worse
			isBetterLoc = false;
		}
		else {
			final float newAccuracy = location.getAccuracy();
			final float currentAccuracy = currentBestLocation.getAccuracy();

			boolean isNewLocAccuracyAvailable = false;
			boolean isCurrentBestLocAccuracyAvailable = false;

			// An accuracy of 0 counts as absent, even when hasAccuracy() is true.
			if (location.hasAccuracy() && newAccuracy > 0) {
				isNewLocAccuracyAvailable = true;
			}
			if (currentBestLocation.hasAccuracy() && currentAccuracy > 0) {
				isCurrentBestLocAccuracyAvailable = true;
			}

			// neither has accuracy values: only accept the new location if it has been taken later than the current best location
			if (!isNewLocAccuracyAvailable && !isCurrentBestLocAccuracyAvailable) {
				if (iTimeDeltaMillisec > 0) {
					isBetterLoc = true;
				}
			}
			// only the new location has an accuracy value
			else if (isNewLocAccuracyAvailable && !isCurrentBestLocAccuracyAvailable) {
				isBetterLoc = true;
			}
			// only the current best location has an accuracy value
			else if (!isNewLocAccuracyAvailable && isCurrentBestLocAccuracyAvailable) {
				isBetterLoc = false;
			}
			else {
				// both have an accuracy value
				int iAccuracyDelta = (int) ((newAccuracy - currentAccuracy) / 4f);

				// The accuracy difference is divided by 4 and truncated toward zero. For example,
				// 12 m versus 10 m gives 0, a tie, so the newer fix wins. 20 m versus 10 m gives
				// 2, so the new fix loses. A new fix must be at least 4 m more accurate to win
				// regardless of time. && binds tighter than ||.
				if (iAccuracyDelta < 0 || iAccuracyDelta == 0 && iTimeDeltaMillisec > 0) {
					isBetterLoc = true;
				}

			}
		}

		return isBetterLoc;
	}

	/**
	 * Parses the integer before the first ';', so "310;abc" gives 310. A string with no ';' makes
	 * substring(0, -1) throw.
	 */
	private static int getMCCFromKeyValue(final String strKeyValue) {

		String str = strKeyValue.substring(0, strKeyValue.indexOf(';'));

		return Integer.valueOf(str);
	}

	/**
	 * Returns everything after the first ';', so "310;abc" gives "abc". With no ';', indexOf gives
	 * -1 and the whole string is returned.
	 */
	private static String getBaseUrlFromKeyValue(final String strKeyValue) {

		String str = strKeyValue.substring(strKeyValue.indexOf(';') + 1, strKeyValue.length());

		return str;
	}

	/**
	 * Appends one line to <external storage>/example_engineering/<_strCat>/<strFileName>.csv,
	 * creating the directories and file as needed. Each call opens, writes and closes its own
	 * writer. IO failures are logged and not rethrown.
	 */
	public static void appendLog(String strFileName, String text, String strTableHeader, String _strCat) {
		File f = new File(Environment.getExternalStorageDirectory().toString() + "/example_engineering/" + _strCat);
		if (!f.exists()) {
			f.mkdirs();
		}

		File logFile = new File(f.toString(), strFileName + ".csv");
		// The header is written only when the file is new. Changing strTableHeader therefore
		// leaves existing files untouched.
		if (!logFile.exists()) {
			try {
				logFile.createNewFile();
				BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
				try {
					buf.append(strTableHeader);
					buf.newLine();
				} finally {
					buf.close();
				}
			} catch (IOException e) {
				LOG.stackTrace(TAG, e);
			}
		}

		try {
			// BufferedWriter for performance, true to set append to file flag
			BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
			try {
				buf.append(text);
				buf.newLine();
			} finally {
				buf.close();
			}
		} catch (IOException e) {
			LOG.stackTrace(TAG, e);
		}
	}

	@SuppressWarnings("deprecation")
	// getWidth and getHeight is deprecated
	public static String getDisplayDimensions() {

		WindowManager wm = (WindowManager) TMCoreMediator.getAppContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		final String strDimension = display.getWidth() + "#" + display.getHeight();

		return strDimension;
	}

	/**
	 * Get list of currently known APNs
	 * 
	 * @param ctx
	 *            The Context
	 * @return the current APNs (type 2) and the preferred APN (type 1)
	 */
	public static HashSet<APN> getAPNs(Context ctx) {

		// Collects the APNs from the "current" carriers table as type 2, then marks the preferred
		// ones as type 1. Only the "apn" and "name" columns are copied.
		final HashSet<APN> APNs = new HashSet<APN>();

		Cursor c = ctx.getContentResolver().query(Uri.parse("content://telephony/carriers/current"), null, null, null, null);

		while (c != null && c.moveToNext()) {

			APN entry = new APN();
			entry.setType(2);

			for (int index = 0; index < c.getColumnCount(); index++) {

				String name = c.getColumnName(index);

				if (name != null && name.equals("apn"))
					entry.setApn(c.getString(index));

				else if (name != null && name.equals("name"))
					entry.setName(c.getString(index));
			}
			APNs.add(entry);
		}
		if (c != null) {
			c.close();
		}

		c = ctx.getContentResolver().query(Uri.parse("content://telephony/carriers/preferapn"), null, null, null, null);

		while (c != null && c.moveToNext()) {

			APN entry = new APN();

			for (int index = 0; index < c.getColumnCount(); index++) {

				String name = c.getColumnName(index);

				if (name != null && name.equals("apn"))
					entry.setApn(c.getString(index));

				else if (name != null && name.equals("name"))
					entry.setName(c.getString(index));
			}

			// The entry is removed before its type is set to 1 and then re-added. Whether this
			// replaces an existing type-2 entry depends on how APN defines equals and hashCode.
			APNs.remove(entry);
			entry.setType(1);
			APNs.add(entry);
		}
		if (c != null) {
			c.close();
		}
		return APNs;
	}

	/**
	 * Reads the "preferred_network_mode" secure setting. It returns -1 when the setting is absent,
	 * because -1 is the default passed to getInt, or when the read throws.
	 */
	public static int getNetworkSetting() {
		int modeType = -1;
		final String PREFERRED_NETWORK_MODE = "preferred_network_mode";

		try {
			Context ctx = TMCoreMediator.getAppContext();

			modeType = Settings.Secure.getInt(ctx.getContentResolver(), PREFERRED_NETWORK_MODE, modeType);
		} catch (Exception e) {
			LOG.stackTrace(TAG, e);
		}

		return modeType;
	}

	/**
	 * Checks whether wifiTethering is enabled
	 * 
	 * @return is wifi tethering enabled
	 */
	public static boolean isWifiTetheringActive() {

		// Finds isWifiApEnabled by reflection among the methods declared on the runtime class of
		// the WifiManager and invokes it with no arguments. If the method is not found or the call
		// fails, the result stays false.
		WifiManager wifi = (WifiManager) TMCoreMediator.getAppContext().getSystemService(Context.WIFI_SERVICE);

		Method[] wmMethods = null;
		boolean isWifiAPenabled = false;

		if (wifi != null) {

			wmMethods = wifi.getClass().getDeclaredMethods();
			for (Method method : wmMethods) {
				if (method.getName().equals("isWifiApEnabled")) {
					try {
						isWifiAPenabled = (Boolean) method.invoke(wifi);

					} catch (IllegalArgumentException e) {
						e.printStackTrace();

					} catch (IllegalAccessException e) {
						e.printStackTrace();

					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return isWifiAPenabled;
	}

	/**
	 * Converts platform importance codes to the stable constants above. For example,
	 * IMPORTANCE_FOREGROUND gives 3. Any other code, including ones added by newer platforms,
	 * gives -1.
	 */
	public static int getImportance(int _importance) {
		int iImportance = IMPORTANCE_UNKNOWN;

		switch (_importance) {
			case RunningAppProcessInfo.IMPORTANCE_BACKGROUND:
				iImportance = IMPORTANCE_BACKGROUND;
				break;
			case RunningAppProcessInfo.IMPORTANCE_EMPTY:
				iImportance = IMPORTANCE_EMPTY;
				break;
			case RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
				iImportance = IMPORTANCE_FOREGROUND;
				break;
			case RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE:
				iImportance = IMPORTANCE_PERCEPTIBLE;
				break;
			case RunningAppProcessInfo.IMPORTANCE_SERVICE:
				iImportance = IMPORTANCE_SERVICE;
				break;
			case RunningAppProcessInfo.IMPORTANCE_VISIBLE:
				iImportance = IMPORTANCE_VISIBLE;
				break;
			default:
				iImportance = IMPORTANCE_UNKNOWN;
				break;
		}
		return iImportance;
	}


	/**
	 * Delegates to the TMCoreMediator singleton.
	 */
	public static boolean isRILavail() { return TMCoreMediator.getInstance().isRIL_avail(); }
}
