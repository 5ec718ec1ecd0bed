package com.tm.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Debug;
import android.os.SystemClock;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.tm.device.ToolsDeviceTrafficCounter;
import com.tm.monitoring.BatteryInfo;
import com.tm.monitoring.TMConfiguration;
import com.tm.monitoring.TMCoreMediator;
import com.tm.permission.PermissionModule;
import com.tm.prefs.local.LocalPreferences;
import com.tm.prefs.local.SimOperator;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Builds the parts of server messages
 */
public class MessageWriter {

    private final static String TAG = "RO.Tools";
    private static final SimpleDateFormat dfHeader = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * Version markers appended right after a block tag: version 1 for most blocks, version 2 for
     * the installed packages block. Each block opened with one needs exactly one closing brace.
     */
    private final static String OPEN_PCK_INFO = "{v{1}";
    private final static String OPEN_GER_INFO = "{v{2}";
    private final static String CLOSE_TAG = "}";

    /**
     * These markers stand in for literal braces inside free text embedded in a message, because a
     * bare brace would open or close a field.
     */
    static public String REPLACE_BRACE_LEFT  = "#$braceleft$#";
    static public String REPLACE_BRACE_RIGHT = "#$braceright$#";

    /**
     * Appends the fields shared by both header kinds. Nothing is appended when _sb is null. The
     * caller owns the enclosing "h{" or "hd{" and its closing brace.
     */
    private static void appendCommonHeader(StringBuilder _sb, boolean _boolFullHeader, Date _dtTimeStamp) {
    	TMConfiguration  config = TMCoreMediator.getTMConfiguration();

    	if (null != _sb) {
            try {
                _sb.append("tm+{")
                        .append(config.isTMPlus())
                        .append(CLOSE_TAG);
            } catch (Exception e) {
                TMCoreMediator.onException(e);
            }
    		_sb.append("na{").append(TMCoreMediator.getAppLabel()).append(CLOSE_TAG);
    		_sb.append("np{").append(TMCoreMediator.getPackageName()).append(CLOSE_TAG);
    		_sb.append("aid{").append(MessageEncoder.getScemeId()).append(CLOSE_TAG);
    		_sb.append("v{").append(config.getAppVersion()).append(CLOSE_TAG);
    		_sb.append("vc{").append(TMCoreMediator.getAppVersionCode()).append(CLOSE_TAG);
    		String versionName = config.getAppVersionName();
			if (versionName != null && versionName.length() > 0) {
				_sb.append("vn{").append(versionName).append(CLOSE_TAG);
			}
    		_sb.append("mfv{").append(TMCoreMediator.getManifestVersionName()).append(CLOSE_TAG);
    		_sb.append("mfvc{").append(TMCoreMediator.getManifestVersionCode()).append(CLOSE_TAG);

    		_sb.append("rolib{").append(config.isLib()).append(CLOSE_TAG);
    		if (config.isLib()) {
				_sb.append("libv{").append(config.getCoreLibVersion()).append(CLOSE_TAG);
				_sb.append("libvc{").append(config.getCoreLibVersionCode()).append(CLOSE_TAG);
			}

    		_sb.append("emact{").append(LocalPreferences.getEngineeringModeState()).append(CLOSE_TAG);

    		_sb.append("t1{").append(Tools.dateToHex(_dtTimeStamp)).append(CLOSE_TAG);
    		// t1s is formatted in the default time zone, and t1tz carries that zone's ID so the
    		// receiver can read it.
    		_sb.append("t1s{").append(dfHeader.format(_dtTimeStamp)).append(CLOSE_TAG);
    		_sb.append("t1tz{").append(new GregorianCalendar().getTimeZone().getID()).append(CLOSE_TAG);

    		// user defined user id
    		try {
    			// A null domain throws here. The catch below only logs it, and the header
    			// continues without this field.
    			if (0 != LocalPreferences.getCustomerDomain().length()) {
					String strPrefix = "ud";
					// Any non-zero friendly-user state switches the tag from "ud" to "fun".
					if (0 != LocalPreferences.getFriendlyUserModeState())
						strPrefix = "fun";

					// The value contains a space and ends with " }". For example: ud{x (y) }.
					_sb.append(strPrefix).append("{")
							.append(LocalPreferences.getCustomerDomain())
							.append(" (").append(LocalPreferences.getDeviceId()).append(") }");
	    		}
    		} catch (Exception e) {
    			LOG.stackTrace(TAG, e);
    		}

    		try {
	    		// Identity, telephony, NwInfo and cell fields are written only for a full header.
	    		// Location, Wifi, sys, profile, eval, battery, APNS and usage are always written.
	    		if (_boolFullHeader) {

	        		TelephonyManager tm = null;
	    			try {
	    				// get TelephonyManager object
	    				tm = (TelephonyManager)TMCoreMediator.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
	    			} catch (Exception e) {
	    				TMCoreMediator.onException(e);
	    			}

		    		String sDevId = null;
		    		if (null != tm) {
			        	// get device id
		        		sDevId = tm.getDeviceId();
	    				if (null != sDevId) {
		    				_sb.append("y1{").append(sDevId).append(CLOSE_TAG);
						}
		    		}

        			try {
        				String sValue = MessageEncoder.getDeviceKey64();
	    				if (null != sValue) {
			    			_sb.append("kdev{").append(sValue).append(CLOSE_TAG);
						}
        				sValue = MessageEncoder.getRandomId();
	    				if (null != sValue) {
			    			_sb.append("krnd{").append(sValue).append(CLOSE_TAG);
						}
        			} catch (Exception e) {
        				TMCoreMediator.onException(e);
        			}

	    			/* read the value of the property with key "ro.serialno"
        			 * add this information only in case we could not read an unique
	    			 * device id from the operating system
	    			 */
	    			try {
		    			// The serial number is read only when the device ID is missing or has at
		    			// most 5 chars.
		    			if (null == sDevId || 5 >= sDevId.length()) {
			        		// SystemProperties is not public API, so it is reached by reflection.
			        		// Any failure, including a missing class, is caught and y4 is left
			        		// out.
			        		Class<?> c = Class.forName("android.os.SystemProperties");
			        		Method get = c.getMethod("get", String.class);
			                String serial = (String)get.invoke(c, "ro.serialno");
			                if (null != serial && 0 < serial.length()) {
				    			_sb.append("y4{").append(serial).append(CLOSE_TAG);
							}
						}
	    			} catch (Exception e) {
	    				TMCoreMediator.onException(e);
					}

		    		try {
			    		WifiManager wifiMan = (WifiManager)TMCoreMediator.getAppContext().getSystemService(Context.WIFI_SERVICE);
			    		if (null != wifiMan) {
			    			WifiInfo wifiInf = wifiMan.getConnectionInfo();
			                String strMacAddr = wifiInf.getMacAddress();
			                if (null != strMacAddr && 0 < strMacAddr.length()) {
				    			_sb.append("y5{").append(strMacAddr).append(CLOSE_TAG);
							}
			    		}
		    		} catch (Exception e) {
		    			TMCoreMediator.onException(e);
		    		}

		    		if (null != tm) {
		        		// get software version information
		        		_sb.append("sv{").append(tm.getDeviceSoftwareVersion()).append(CLOSE_TAG);
		        		_sb.append("PhoneType{").append(tm.getPhoneType()).append(CLOSE_TAG);
		        		_sb.append("NwOp{").append(tm.getNetworkOperator()).append(CLOSE_TAG);
		        		_sb.append("NwOpName{").append(tm.getNetworkOperatorName()).append(CLOSE_TAG);
		        		String sValue = tm.getNetworkCountryIso();
	        			if (null != sValue)
	        				_sb.append("NwCountryIso{").append(sValue).append(CLOSE_TAG);
		        		_sb.append("NwType{").append(tm.getNetworkType()).append(CLOSE_TAG);
		        		int networkSetting = ToolsApi.getNetworkSetting();
		        		if (0 <= networkSetting)
		        			_sb.append("NwSetting{").append(networkSetting).append(CLOSE_TAG);

		        		_sb.append("Roaming{").append(tm.isNetworkRoaming()).append(CLOSE_TAG);
						SimOperator simop = LocalPreferences.getLatestSimOperator(tm);
		        		_sb.append("SimOp{").append(simop.sSimOp).append(CLOSE_TAG);
		        		_sb.append("SimOpName{").append(simop.sSimOpName).append(CLOSE_TAG);
		        		_sb.append("SimCountryIso{").append(simop.sSimCountryIso).append(CLOSE_TAG);
		    		}

		    		// get network information
					_sb.append("NwInfo{");
					try {
						ConnectivityManager connMgr = (ConnectivityManager)
								TMCoreMediator.getAppContext().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
						NetworkInfo ni = connMgr.getActiveNetworkInfo();
						if (null != ni) {
							_sb.append("Type{").append(ni.getType()).append(CLOSE_TAG);
							_sb.append("TypeName{").append(ni.getTypeName()).append(CLOSE_TAG);
							_sb.append("Subtype{").append(ni.getSubtype()).append(CLOSE_TAG);
							_sb.append("SubtypeName{").append(ni.getSubtypeName()).append(CLOSE_TAG);
							_sb.append("Available{").append(ni.isAvailable()).append(CLOSE_TAG);
							_sb.append("Connected{").append(ni.isConnected()).append(CLOSE_TAG);
							_sb.append("ConnectedOrIng{").append(ni.isConnectedOrConnecting()).append(CLOSE_TAG);
							_sb.append("Roaming{").append(ni.isRoaming()).append(CLOSE_TAG);
							_sb.append("Failover{").append(ni.isFailover()).append(CLOSE_TAG);
							if (ni.getReason() != null)
								_sb.append("Reason{").append(ni.getReason()).append(CLOSE_TAG);
						}
					} catch (Exception e) {
						TMCoreMediator.onException(e);
					}
					// This closing brace sits outside the try, so NwInfo{ is closed even when
					// reading the network info fails.
					_sb.append(CLOSE_TAG);

					if (null != tm) {
			    		// get cell location
			    		try {
				    		CellLocation cellLoc = TMCoreMediator.getCellLocation(tm);
				    		_sb.append(CellLocation2ServerString(cellLoc, false));
			    		} catch (Exception e) {
			    			TMCoreMediator.onException(e);
			    		}
					}
	    		}

	    		// get location information
				_sb.append("Location{");
				try {
					Location loc = TMCoreMediator.getLatestLocation();
		    		if (null != loc) {
		    			_sb.append("lat{").append(loc.getLatitude()).append(CLOSE_TAG);
		    			_sb.append("lng{").append(loc.getLongitude()).append(CLOSE_TAG);
		    			_sb.append("alt{").append(loc.getAltitude()).append(CLOSE_TAG);
		    			_sb.append("date{").append(loc.getTime()).append(CLOSE_TAG);
		    			_sb.append("provider{").append(loc.getProvider()).append(CLOSE_TAG);
		    			_sb.append("acc{").append(loc.getAccuracy()).append(CLOSE_TAG);
		    		}
				} catch (Exception e) {
					TMCoreMediator.onException(e);
				}
				_sb.append(CLOSE_TAG);

				_sb.append("Wifi{");
				try {
					WifiManager wmg = ToolsApi.getWifimanager();
					_sb.append("Enabled{").append(wmg.isWifiEnabled()).append(CLOSE_TAG);
					_sb.append("State{").append(wmg.getWifiState()).append(CLOSE_TAG);
					_sb.append("Tethering{").append(ToolsApi.isWifiTetheringActive()).append(CLOSE_TAG);
		    		WifiInfo wInfo = wmg.getConnectionInfo();
					PermissionModule perm = TMCoreMediator.getPermissionModule();
		    		if (null != wInfo) {
						_sb.append("BSSID{").append(wInfo.getBSSID()).append(CLOSE_TAG);
						// The SSID is included only when the permission module allows it. The
						// BSSID is always sent when connection info exists.
						if (perm.isSSIDEnabled()) {
							_sb.append("SSID{").append(wInfo.getSSID()).append(CLOSE_TAG);
						}
		    			_sb.append("LinkSpeed{").append(wInfo.getLinkSpeed()).append(CLOSE_TAG);
		    			_sb.append("NetworkID{").append(wInfo.getNetworkId()).append(CLOSE_TAG);
		    			_sb.append("RSSI{").append(wInfo.getRssi()).append(CLOSE_TAG);
		    		}
				} catch (Exception e) {
					TMCoreMediator.onException(e);
				}
				_sb.append(CLOSE_TAG);

	    		// get system information
				_sb.append("sys{");
				try {
		    		// elapsedRealtime includes deep sleep and uptimeMillis does not. Both values
		    		// are sent in whole seconds.
		    		_sb.append("uptime{").append(SystemClock.elapsedRealtime() / 1000).append(CLOSE_TAG);
		    		_sb.append("waketime{").append(SystemClock.uptimeMillis() / 1000).append(CLOSE_TAG);
				} catch (Exception e) {
					TMCoreMediator.onException(e);
				}
				_sb.append(CLOSE_TAG);

				_sb.append("profile{");
				// append current memory consumption
				appendCurrentMemoryConsumption(_sb, "mem");

				TMCoreMediator tmCoreMediator = TMCoreMediator.getInstance();
	            // Package stats are refreshed first so the sizes below are current.
	            tmCoreMediator.updatePackageStats();

				_sb.append("appSize{").append(tmCoreMediator.getCodeSize()).append(CLOSE_TAG);
				_sb.append("dataSize{").append(tmCoreMediator.getDataSize()).append(CLOSE_TAG);
				_sb.append("cacheSize{").append(tmCoreMediator.getCacheSize()).append(CLOSE_TAG);
				_sb.append("dbSize{").append(tmCoreMediator.getDatabaseSize()).append(CLOSE_TAG);
				_sb.append(CLOSE_TAG);

				_sb.append("eval{");
				try {
		    		// get current device eval information
		    		ToolsDeviceTrafficCounter.appendEvalInfoToMessageHeader(_sb);
				} catch (Exception e) {
					TMCoreMediator.onException(e);
				}
				_sb.append(CLOSE_TAG);

				try {
					_sb.append(BatteryInfo.getBattery());
				} catch (Exception e) {
					LOG.stackTrace(TAG, e);
				}
				try {
					_sb.append("APNS{");
					HashSet<APN> APNs = ToolsApi.getAPNs(TMCoreMediator.getAppContext());
					int i = 0;
					if (null != APNs) {
						// HashSet iteration order is unspecified, so the index an APN gets can
						// differ between messages.
						for (APN entry : APNs) {
							entry.toMessage(_sb, i++);
						}
					}
				} catch (Exception e) {
					LOG.stackTrace(TAG, e);
				} finally {
					_sb.append(CLOSE_TAG);
				}

				appendViewUsageStats(_sb);
    		} catch (Exception e) {
    			TMCoreMediator.onException(e);
    		}
    	}
    }

	private static void appendViewUsageStats(StringBuilder _sb) {
		try {
			// The outer "usage{" is closed in the finally, so the block stays balanced even if a
			// preference read throws.
			_sb
				.append("usage{")
				.append("speed{").append(LocalPreferences.getSpeedTestActivityUsage()).append("}")
				.append("usage{").append(LocalPreferences.getUsageActivityUsage()).append("}")
				.append("quality{").append(LocalPreferences.getQualityActivityUsage()).append("}")
				.append("device{").append(LocalPreferences.getDeviceActivityUsage()).append("}")
				.append("tasks{").append(LocalPreferences.getTaskActivityUsage()).append("}");

			long currentTime = System.currentTimeMillis();

			if (LocalPreferences.showSpeedNotification()){
				_sb
					.append("speed_notification{")
						.append((int) (Math.abs((currentTime - LocalPreferences.getSpeedNotificationInstalledTs()) * 0.001))).append("}");
			}

			if (LocalPreferences.isWidget4x1Enabled()){
                _sb
                .append("widget_4x1{")
                    .append((int) (Math.abs((currentTime - LocalPreferences.getWidget4x1InstallTs()) * 0.001))).append("}");
            }

			if (LocalPreferences.isWidgetData1x1Enabled()){
                _sb
                .append("widget_data{")
                    .append((int) (Math.abs((currentTime - LocalPreferences.getWidgetData1x1InstallTs()) * 0.001))).append("}");
            }

			if (LocalPreferences.isWidgetVoice1x1Enabled()) {
				_sb
					.append("widget_voice{")
					.append((int) (Math.abs((currentTime - LocalPreferences.getWidgetVoice1x1InstallTs()) * 0.001))).append("}");
			}

            if (LocalPreferences.isWidgetSMS1x1Enabled()){
                _sb
                .append("widget_sms{")
                    .append((int) (Math.abs((currentTime - LocalPreferences.getWidgetSMS1x1InstallTs()) * 0.001))).append("}");
            }
        } catch (Exception e){
			TMCoreMediator.onException(e);
		} finally {
			_sb.append(CLOSE_TAG);
		}
	}

    /* -------------------------------------------------------------
     *
     *  MAIN FUNCTIONS FOR BUILDING MESSAGE HEADERS
     *
     * -------------------------------------------------------------
     */

    public static void appendCurrentMemoryConsumption(StringBuilder _sb, String _tag) {
    	try {
    		ActivityManager actvityManager = (ActivityManager) TMCoreMediator.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
	    	int iPid = android.os.Process.myPid();
	    	// Only the own process is queried, so the loop sees one entry at most.
	    	int[] myMempid = new int[] { iPid };
	    	// The three totals are in kB as reported by Debug.MemoryInfo. The format is
	    	// tag{pss#privateDirty#sharedDirty}.
	    	int iMemSizekBytes_TotalPss = 0;
	    	int iMemSizekBytes_TotalPrivateDirty = 0;
	    	int iMemSizekBytes_TotalSharedDirty = 0;
	    	Debug.MemoryInfo[] memInfos = actvityManager.getProcessMemoryInfo(myMempid);
	    	for (Debug.MemoryInfo mi : memInfos) {
	    		iMemSizekBytes_TotalPrivateDirty += mi.getTotalPrivateDirty();
	    		iMemSizekBytes_TotalSharedDirty += mi.getTotalSharedDirty();
	    		iMemSizekBytes_TotalPss += mi.getTotalPss();
	    	}
	    	// The result is appended in a single call at the end. If anything throws, nothing is
	    	// appended, and the exception is swallowed without logging.
	    	_sb.append(_tag + "{" + iMemSizekBytes_TotalPss + "#" + iMemSizekBytes_TotalPrivateDirty + "#" + iMemSizekBytes_TotalSharedDirty + "}");

    	} catch (Exception e) {
    	}
    }

    /**
     * Nothing is written when _tm is null. Otherwise the block is always closed in the finally.
     */
    public static void appendTelephonyManager(StringBuilder _sb, String _tag, TelephonyManager _tm) {
    	if (null != _tm) {
	    	try {
	    		_sb.append(_tag + OPEN_PCK_INFO);

	        	int iNwRoaming = _tm.isNetworkRoaming() ? (1) : (0);
	        	int iHasIccCard = _tm.hasIccCard() ? (1) : (0);
	    		// extState is positional:
	    		// callState#dataActivity#dataState#networkType#simState#roaming#hasIccCard. The
	    		// last two are 0 or 1.
	    		_sb.append("extState{").append(_tm.getCallState()).append("#").append(_tm.getDataActivity()).append("#").append(_tm.getDataState()).append("#").append(_tm.getNetworkType()).append("#").append(_tm.getSimState()).append("#").append(iNwRoaming).append("#").append(iHasIccCard).append("}");
	        	_sb.append("nC{").append(_tm.getNetworkCountryIso()).append(CLOSE_TAG);
	        	_sb.append("nO{").append(_tm.getNetworkOperator()).append(CLOSE_TAG);
	        	String sValue = _tm.getNetworkOperatorName();

	        	if (null != sValue && 0 < sValue.length()) {
	        		_sb.append("nN{").append(sValue).append(CLOSE_TAG);
				}

				// Stored SIM operator values take precedence. The live TelephonyManager values are
				// used only when none are stored.
				SimOperator simop = LocalPreferences.getLatestSimOperator(_tm);
				if (null != simop) {
					_sb.append("sC{").append(simop.sSimCountryIso).append(CLOSE_TAG);
					_sb.append("sO{").append(simop.sSimOp).append(CLOSE_TAG);
					if (null != simop.sSimOpName && simop.sSimOpName.length() > 0) {
						_sb.append("sN{").append(simop.sSimOpName).append(CLOSE_TAG);
					}
				} else {
					_sb.append("sC{").append(_tm.getSimCountryIso()).append(CLOSE_TAG);
		        	_sb.append("sO{").append(_tm.getSimOperator()).append(CLOSE_TAG);
		        	sValue = _tm.getSimOperatorName();
		        	if (null != sValue && 0 < sValue.length()) {
		        		_sb.append("sN{").append(sValue).append(CLOSE_TAG);
					}
				}

	        	CellLocation cellLoc = TMCoreMediator.getCellLocation(_tm);
	        	_sb.append(CellLocation2ServerString(cellLoc, true));
	    	} catch (Exception e) {
	    		LOG.stackTrace(TAG, e, null);
	    	} finally {
	    		_sb.append(CLOSE_TAG);
	    	}
    	}
    }

	private static String getCellInfos()
			throws Exception
	{
		StringBuilder sb = new StringBuilder();

		String name = "getAllCellInfo";
		TelephonyManager tm = (TelephonyManager) TMCoreMediator.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
		// getAllCellInfo is looked up by reflection. If it is missing, or returns null, an
		// exception is thrown, and the caller then omits "cinfs".
		java.lang.reflect.Method method = TelephonyManager.class.getMethod(name);
		List<?> list = (List<?>) method.invoke(tm);
		for (Object obj : list) {
			// Every entry is followed by "#", so a non-empty result ends with a trailing "#".
			sb.append(obj.toString()).append("#");
		}
		String res = sb.toString();
		// Cell info text is embedded unescaped, so any braces are stripped to keep the message
		// framing intact.
		res = res.replace("{", "").replace("}", "");
		return res;
	}


	/**
	 * Only a finally is used here, so the block is closed before any exception propagates to the
	 * caller. Exceptions from getCellInfos are swallowed.
	 */
	public static void dumpEnvironmentInfo(StringBuilder _sb, String _tag,
									SignalStrength _signalStrength, Date _timestampSignalStrength,
									Location _location,
									WifiManager _wifiMgr) {
    	if (null != _sb) {
    		_sb.append(_tag + "{v{1}");
    		try {
		    	ConnectivityManager connectivityManager = (ConnectivityManager)TMCoreMediator.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		    	if (null != connectivityManager) {
			    	appendNetworkInfo(_sb, "aNwI", connectivityManager.getActiveNetworkInfo(), true);
		    	}

		        TelephonyManager tm = (TelephonyManager)TMCoreMediator.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
		    	if (null != tm) {
			    	appendTelephonyManager(_sb, "tm", tm);
			    	appendNeighborCellInfo(_sb, "nc", tm);
				}

		    	if (null != _signalStrength)
			    	appendSignalStrength(_sb, "sig", _signalStrength, _timestampSignalStrength);
		    	if (null != _location)
		    		appendLocation(_sb, "loc", _location);

	    		StringBuilder wifi = ToolsApi.getLatestWifi();
	    		if (null != wifi)
	    			_sb.append(wifi);

				String cellInfos = null;
				try {
					cellInfos = getCellInfos();
				}catch (Exception e) {}
				if (cellInfos != null) {
					_sb.append("cinfs{").append(cellInfos).append("}");
				}
    		} finally {
            	_sb.append(CLOSE_TAG);
    		}
    	}
    }

    /**
     * Unlike getMessageHeader, this adds no profile, device, build or locale blocks.
     */
    protected static String getMessageHeaderDelayedTx(boolean _boolFullHeader, Date _dtTimeStamp) {
        StringBuilder sb = new StringBuilder();

        sb.append("hd{");
        appendCommonHeader(sb, _boolFullHeader, _dtTimeStamp);

        sb.append("}");
        return sb.toString();
    }

    protected static String getMessageHeader(boolean _boolFullHeader, Date _dtTimeStamp){
        StringBuilder sb = new StringBuilder();

        sb.append("h{");

        appendCommonHeader(sb, _boolFullHeader, _dtTimeStamp);

        try {
			if (null != TMCoreMediator.getTMSAppProfile()) {
				// add profile per message time span
				sb.append("profileAcc{");
				// profileAcc{ is closed after the try, so it stays balanced if the profile append
				// fails.
				try {
					long dtNow = _dtTimeStamp.getTime();
					long rtNow=SystemClock.elapsedRealtime();
					TMCoreMediator.getTMSAppProfile().appendToServerMessage(sb, dtNow, rtNow);

					// caut is the time since the latest monitor start on the elapsedRealtime
					// clock, in whole seconds. For example, 125900 ms gives 125.
					int iUptime = (int)((rtNow-TMCoreMediator.getMonitor().getRtLatestMonitorStart()) / 1000);
					sb.append("caut{" + iUptime + "}");

				} catch (Exception e) {
					TMCoreMediator.onException(e);
				}
				sb.append(CLOSE_TAG);
			}

			// get device information
			sb.append("android.os{");
        	try {
        		sb.append("brand{").append(android.os.Build.BRAND).append(CLOSE_TAG);
        		sb.append("manufacturer{").append(android.os.Build.MANUFACTURER).append(CLOSE_TAG);
        		sb.append("model{").append(android.os.Build.MODEL).append(CLOSE_TAG);
        		sb.append("product{").append(android.os.Build.PRODUCT).append(CLOSE_TAG);
        		if (_boolFullHeader) {
        			sb.append("board{").append(android.os.Build.BOARD).append(CLOSE_TAG);
            		sb.append("bootloader{").append(android.os.Build.BOOTLOADER).append(CLOSE_TAG);
            		sb.append("cpu_abi{").append(android.os.Build.CPU_ABI).append(CLOSE_TAG);
            		sb.append("cpu_abi2{").append(android.os.Build.CPU_ABI2).append(CLOSE_TAG);
            		sb.append("device{").append(android.os.Build.DEVICE).append(CLOSE_TAG);
					sb.append("display{");
					try {
						sb.append("type{").append(android.os.Build.DISPLAY).append(CLOSE_TAG);
						sb.append("dimensions{").append(ToolsApi.getDisplayDimensions()).append(CLOSE_TAG);
					} catch (Exception e) {
						TMCoreMediator.onException(e);
					}
					sb.append("}");
            		sb.append("hardware{").append(android.os.Build.HARDWARE).append(CLOSE_TAG);
            		sb.append("host{").append(android.os.Build.HOST).append(CLOSE_TAG);
            		sb.append("id{").append(android.os.Build.ID).append(CLOSE_TAG);
            		sb.append("radio{").append(android.os.Build.RADIO).append(CLOSE_TAG);
        		}
        	} catch (Exception e) {
        		TMCoreMediator.onException(e);
        	}
			sb.append(CLOSE_TAG);

			// get build version information
			sb.append("android.os.build{");
        	try {
        		sb.append("codename{").append(android.os.Build.VERSION.CODENAME).append(CLOSE_TAG);
        		sb.append("sdk_int{").append(android.os.Build.VERSION.SDK_INT).append(CLOSE_TAG);
        		sb.append("incremental{").append(android.os.Build.VERSION.INCREMENTAL).append(CLOSE_TAG);
        		sb.append("release{").append(android.os.Build.VERSION.RELEASE).append(CLOSE_TAG);
    			sb.append("root{").append(LocalPreferences.getDeviceRootState()).append(CLOSE_TAG);
        	} catch (Exception e) {
        		TMCoreMediator.onException(e);
        	}
			sb.append(CLOSE_TAG);

			sb.append("locale{");
			try {
				Locale loc = TMCoreMediator.getAppContext().getResources().getConfiguration().locale;
				sb.append("current{").append(loc.toString()).append(CLOSE_TAG);
				sb.append("country{").append(loc.getCountry()).append(CLOSE_TAG);
				sb.append("lang{").append(loc.getLanguage()).append(CLOSE_TAG);
				sb.append("countryDisp{").append(loc.getDisplayCountry()).append(CLOSE_TAG);
				sb.append("langDisp{").append(loc.getDisplayLanguage()).append(CLOSE_TAG);
			} catch (Exception e) {
				TMCoreMediator.onException(e);
			}
			sb.append(CLOSE_TAG);

        } catch (Exception e) {
        	LOG.ee(TAG, e.toString());
        }
        
        sb.append(CLOSE_TAG);

        return sb.toString();
    }

	/**
	 * Copies per-day blocks of "dumpsys usagestats" from the day of the latest packing up to, but
	 * not including, today. Nothing is appended if no lines were collected.
	 */
	public static void appendAppUsage(
			StringBuilder _sb,
			long _dtLatestMessagePacking
			) {
		// Reads the output of "dumpsys usagestats" and copies the blocks of the days
		// from the latest message packing up to (excluding) today.
		// A block starts with a line "Date <yyyyMMdd>".
		StringBuilder sb = new StringBuilder();
		try {

			// day keys in the format yyyyMMdd
			int iKeyDayStart = 20110800;
			int iKeyDayToday = 20110800;
			// get current day key
			GregorianCalendar cal = new GregorianCalendar();

			// Builds a yyyyMMdd day key as an int. Calendar.MONTH is zero-based, hence the +1. For
			// example, 5 August 2011 gives 20110805.
			iKeyDayToday = cal.get(Calendar.YEAR)*10000 +
					(cal.get(Calendar.MONTH)+1) * 100 +
					cal.get(Calendar.DATE);
	        if (0 < _dtLatestMessagePacking) {
	        	// calculate last message time stamp key
	        	cal.setTime(new Date(_dtLatestMessagePacking));
				iKeyDayStart = cal.get(Calendar.YEAR)*10000 +
						(cal.get(Calendar.MONTH)+1) * 100 +
						cal.get(Calendar.DATE);
	        }


	        // If the latest packing was already today, the start key equals today's key and
	        // dumpsys is not run at all.
	        if (iKeyDayStart < iKeyDayToday) {
	    		Runtime run = Runtime.getRuntime();
	    		Process process = run.exec(new String[] { "dumpsys", "usagestats" });
	    		boolean bCopyLines = false;
	    		String line;
	    		BufferedReader reader = new BufferedReader(
	    			    new InputStreamReader(process.getInputStream()));
	    		try {
	    			while ((line = reader.readLine()) != null) {
	    				if (line.startsWith("Date")) {

	    					// substring(5) skips the "Date " prefix. A line that does not parse as
	    					// a number throws; the catch below ends the read, and the lines copied
	    					// so far are still appended.
	    					int iKeyDay = Integer.parseInt(line.substring(5).trim());
	    					// The range is inclusive of the start day and exclusive of today. The
	    					// flag stays set for all following lines until the next "Date" line.
	    					bCopyLines = (iKeyDay>=iKeyDayStart) && (iKeyDay<iKeyDayToday);

	    					if (bCopyLines) {
	    						sb.append(line+"\n");
	    					}
	    				} else
	    					if (bCopyLines) {
	    						// limit to 20k chars
			    				if (sb.length() < 20000) {
			    					// skip lines starting with 3 spaces unless they belong to own packages
				    				if (!line.startsWith("   ") || line.contains("com.tm.")) {
				    					sb.append(line+"\n");
				    				}
			    				}
	    					}
	    			}
	    		} finally {
	    			process.destroy();
	        		reader.close();
	    		}

	    	}

    	} catch (Exception e) {
    		TMCoreMediator.onException(e);
    	}

        // Braces delimit fields, so literal braces in the dump are replaced by the marker strings
        // before embedding. For example, "a{b}" becomes "a#$braceleft$#b#$braceright$#".
        if (sb.length() > 0) {
            // replace critical message symbols
            _sb.append("AppUse{v{1}m{"+
                  sb.toString().replace("{",REPLACE_BRACE_LEFT).replace("}",REPLACE_BRACE_RIGHT)
                  +"}}");
        }
	}

    /**
     * The block is always closed, including after a failure. In that case the exception text is
     * embedded in place of the delay.
     */
    public static void appendInstalledSoftware(StringBuilder _sb) {
        LOG.ii(TAG, "build installed SW message (start)");
    	_sb.append("android.installedPackages" + OPEN_GER_INFO);
    	try {
    		// measure time required for reading the package info
        	long lStart = SystemClock.elapsedRealtime();

        	PackageManager pm = TMCoreMediator.getAppContext().getPackageManager();
        	List<PackageInfo> pcks = pm.getInstalledPackages(PackageManager.GET_META_DATA);
        	if (null != pcks) {
	        	for (PackageInfo pi : pcks) {
		        	// Retrieve package name
		        	_sb.append("pckN{" + pi.packageName + "}");

		        	// Retrieve version information
	        		_sb.append("vnc{" + pi.versionName + "#" + pi.versionCode + "}");

	        		// Each package has its own try, so one failing lookup does not stop the loop.
	        		try {
	        			// Retrieve application information
	        			ApplicationInfo ai = pm.getApplicationInfo(pi.packageName, PackageManager.GET_META_DATA);
			        	if (null != ai) {
			        		// TargetSdkVersion
        	            	if (0 != ai.targetSdkVersion)
            	            	_sb.append("tSDK{" + String.valueOf(ai.targetSdkVersion) + "}");

			        		// Retrieve user identifier (if available)
			        		_sb.append("uid{" + ai.uid + "}");
			        		String sUidName = pm.getNameForUid(ai.uid);
		        			// uidN is added only when the uid's name differs from the package
		        			// name, and shUID only within that case.
		        			if (null != sUidName && (null == pi.packageName
		        				||
		        				!sUidName.equals(pi.packageName)
		        			)) {
			        			_sb.append("uidN{" + sUidName + "}");
			        			if (null != pi.sharedUserId) {
			        				// shared user id
			        				_sb.append("shUID{" + pi.sharedUserId + "}");
								}
							}
						}
	        		} catch (Exception e) {
	        			TMCoreMediator.onException(e);
	        		}
	        	}
        	}

        	// dl is the time in ms spent reading the package list.
        	long delay = SystemClock.elapsedRealtime() - lStart;
        	_sb.append("dl{" + delay + "}");
        	LOG.ii(TAG, "build installed SW message (delay = " + delay + ")");
    	} catch (Exception e) {
            _sb.append("exception{" + exceptionToString(TAG, e, "get installed software failed") + "}");
			TMCoreMediator.onException(e);
		}

    	_sb.append(CLOSE_TAG);
    }


    /* -------------------------------------------------------------
     *
     *  LOCAL HELPERS
     *
     * -------------------------------------------------------------
     */

    public static String exceptionToString(String tag, Exception e, String sMessage) {
        // Output format: "tag>> message: exception", followed by one "\r\n tag    => frame" line
        // per stack frame. The message part is omitted when it is null or empty.
        StringBuilder sb = new StringBuilder();
        if (null != sMessage && 0 < sMessage.length()) {
        	sb.append(tag + ">> " + sMessage + ": ");
        } else {
        	sb.append(tag + ">> ");
        }
        if (null != e) {
        	sb.append(e.toString());
        	StackTraceElement[] st = e.getStackTrace();
        	for (int i = 0; i < st.length; ++i) {
        	    sb.append("\r\n").append(tag).append("    => ").append(st[i].toString());
        	}
        } else {
        	sb.append("no exception transmitted");
        }
        return sb.toString();
    }

    public static void appendLocation(StringBuilder _sb, String _tag, Location _loc) {
        if (null != _loc) {
        	try {
	        	_sb.append(_tag + OPEN_PCK_INFO);

	        	// Coordinates are scaled to millionths of a degree and sent as hex. For example,
	        	// longitude 13.4 gives 13400000, which is "cc77c0". Negative values appear as
	        	// two's complement, so -1.0 gives "fff0bdc0". The cast truncates toward zero.
	        	int iLng=(int)(_loc.getLongitude() * 1000000);
	        	int iLat=(int)(_loc.getLatitude() * 1000000);

	        	_sb.append("x{" + Integer.toHexString(iLng) + "#" + Integer.toHexString(iLat) + "}");
	        	_sb.append("t{" + Long.toHexString(_loc.getTime()) + "}");

	        	// provider id of the fix; the provider name is added only for unknown providers (id 0)
	        	byte myProviderId = ToolsApi.LocationProviderToProviderId(_loc);
	    		_sb.append("q{" + ((int)myProviderId) + CLOSE_TAG);
	        	if (0 == myProviderId) {
	        		_sb.append("p{" + _loc.getProvider() + CLOSE_TAG);
	        	}

	        	if (_loc.hasAccuracy())
	        		_sb.append("e{" + ((int)_loc.getAccuracy()) + CLOSE_TAG);
	        	if (_loc.hasAltitude())
	        		_sb.append("a{" + ((int)_loc.getAltitude()) + CLOSE_TAG);
	        	if (_loc.hasSpeed())
	        		_sb.append("s{" + ((int)_loc.getSpeed()) + CLOSE_TAG);
	        	if (_loc.hasBearing())
	        		_sb.append("b{" + ((int)_loc.getBearing()) + CLOSE_TAG);

        	} catch (Exception e) {
        		TMCoreMediator.onException(e);
        		LOG.stackTrace(TAG, e);
        	} finally {
            	_sb.append(CLOSE_TAG);
        	}
        }
    }

    /**
     * Short tags are used inside compact blocks and long tags in the common header. A null
     * location or an unknown subclass yields a placeholder rather than an exception.
     */
    public static String CellLocation2ServerString(CellLocation loc, boolean _bShortTag) {
		String sTagUnknownCell = _bShortTag ? ("zY") : ("Cell");
		String s;
		if (null == loc) {
			s = sTagUnknownCell + "{null}"; // should never be sent
		} else {
			if (loc instanceof GsmCellLocation) {
				// Location format: [lac, cid]
				String sTag = _bShortTag ? ("zG") : ("CellGsm");
				GsmCellLocation gloc = (GsmCellLocation) loc;
				s = sTag+"{" + gloc.getLac() + "#" + gloc.getCid() + "}";
			} else if (loc instanceof CdmaCellLocation) {
				// Location format: [SystemId,NetworkId,BaseStationId(,BaseStationLongitude,BaseStationLatitude)]
				String sTagCdma = _bShortTag ? ("zC") : ("CellCdma");
				CdmaCellLocation cloc = (CdmaCellLocation) loc;
				String sRes = sTagCdma+"{" + cloc.getSystemId() + "#" + cloc.getNetworkId() + "#" + cloc.getBaseStationId();
				// base station position is added only if known
				if (cloc.getBaseStationLongitude() != Integer.MAX_VALUE || cloc.getBaseStationLatitude() != Integer.MAX_VALUE) {
					sRes = sRes+"#" + cloc.getBaseStationLongitude() + "#" + cloc.getBaseStationLatitude();
				}
				s = sRes + "}";
			} else {
				// Invalid/Unknown/Unimplemented CellLocation value.
				s = sTagUnknownCell + "{invalid class}"; // should never be sent
			}
		}
		return s;
    }

    /**
     * t is either type#subtype or type alone when the subtype is 0. The text fields are added only
     * when _bIncludeTextInfo is set.
     */
    public static void appendNetworkInfo(StringBuilder _sb, String _tag, NetworkInfo _ni, boolean _bIncludeTextInfo) {
        if (null != _ni) {
        	try {
	        	_sb.append(_tag + OPEN_PCK_INFO);
	        	_sb.append("t{" + _ni.getType());
	        	// The subtype of this network, or 0 if this is a network
	        	// with no subtype (such as WiFi).
	        	if (0 != _ni.getSubtype()) {
		        	_sb.append("#" + _ni.getSubtype() + "}");
	        	} else {
	        		_sb.append(CLOSE_TAG);
	        	}

	        	// valid bits:         0x  00  00  00  1F
	        	// isAvailable         xxxx........................................1
	        	// isConnected         xxxx.......................................1.
	        	// isConnectedOrIng    xxxx......................................1..
	        	// isFailover          xxxx.....................................1...
	        	// isRoaming           xxxx....................................1....
	        	int flags=0;
	        	if (_ni.isAvailable())
	        		flags |= 0x00000001;
	        	if (_ni.isConnected())
	        		flags |= 0x00000002;
	        	if (_ni.isConnectedOrConnecting())
	        		flags |= 0x00000004;
	        	if (_ni.isFailover())
	        		flags |= 0x00000008;
	        	if (_ni.isRoaming())
	        		flags |= 0x00000010;
	        	// For example, available, connected and connecting together give "f{7}". Roaming
	        	// alone gives "f{10}".
	        	_sb.append("f{" + Integer.toHexString(flags) + CLOSE_TAG);

				if (_bIncludeTextInfo) {
		        	// The type name of this network
		        	_sb.append("tn{" + _ni.getTypeName() + CLOSE_TAG);

		        	// The subtype name of this network
		        	String s=_ni.getSubtypeName();
		        	if (s!=null && s.length()>0) {
			        	_sb.append("stn{" + s + CLOSE_TAG);
		        	}

		        	// state and detailed state of network connectivity, "CONNECTED" is shortened to "C"
		        	String sState = _ni.getState().name();
		        	String sDetailedState = _ni.getDetailedState().name();

					// Only the CONNECTED name is shortened. All other state names are sent in
					// full.
					if (sState.equals("CONNECTED")) {
						sState = "C";
					}
					if (sDetailedState.equals("CONNECTED")) {
						sDetailedState = "C";
					}
	    			_sb.append("st{" + sState + CLOSE_TAG);
	    			// detailed network state
	    			_sb.append("dst{" + sDetailedState + CLOSE_TAG);

		        	if (null != _ni.getReason()) {
		        		_sb.append("rsn{" + _ni.getReason() + CLOSE_TAG);
					}
				}

        	} catch (Exception e) {
        		TMCoreMediator.onException(e);
        		LOG.stackTrace(TAG, e, null);
        	}
        	finally {
            	_sb.append(CLOSE_TAG);
            }
        }
    }

    public static void appendSignalStrength(StringBuilder _sb, String _tag, SignalStrength _ss, Date _timestamp) {
        if (null != _ss) {
        	try {
	        	_sb.append(_tag + OPEN_PCK_INFO);
	        	_sb.append("ig{" + (_ss.isGsm() ? (1) : (0)) + CLOSE_TAG);

	        	int iGsmSig = _ss.getGsmSignalStrength();
	        	int iGsmBer = _ss.getGsmBitErrorRate();
	        	// GSM values of -1 or 99 mean unknown. The group is sent when at least one of the
	        	// two values is valid.
	        	if ( (-1 != iGsmSig && 99 != iGsmSig) || (-1 != iGsmBer && 99 != iGsmBer) )
	        		_sb.append("g{" + iGsmSig + "#" + iGsmBer + CLOSE_TAG);

	        	// EVDO
	        	int evdoDbm = _ss.getEvdoDbm();
	        	int evdoEcio = _ss.getEvdoEcio();
	        	int evdoSnr = _ss.getEvdoSnr();
	        	// For EVDO and CDMA, -1 means the value is unavailable. A group is omitted only
	        	// when all of its values are -1.
	        	if (-1 != evdoDbm || -1 != evdoEcio || -1 != evdoSnr)
	        		_sb.append("e{" + evdoDbm + "#" + evdoEcio + "#" + evdoSnr + CLOSE_TAG);

	        	// CDMA
	        	int cdmaDbm = _ss.getCdmaDbm();
	        	int cdmaEcio = _ss.getCdmaEcio();
	        	if (-1 != cdmaDbm || -1 != cdmaEcio)
	        		_sb.append("c{" + cdmaDbm + "#" + cdmaEcio + CLOSE_TAG);
	    		if (null != _timestamp)
	    			_sb.append("dt{" + Tools.dateToHex(_timestamp) + CLOSE_TAG);

        	} catch (Exception e) {
        		LOG.stackTrace(TAG, e, null);
        	} finally {
            	_sb.append(CLOSE_TAG);
            }
        }
    }


    /**
     * Writes one positional record without braces, so the error path has nothing to close. The
     * optional groups keep the order shown below. On an exception, whatever was written so far
     * stays in the buffer.
     */
    public static void appendSignalStrength2(StringBuilder _sb, SignalStrength _ss, int _timestamp_delta) {
        if (null != _ss) {
        	try {
        		// format: delta#isGsm[#gsmSig#gsmBer][#evdoDbm#evdoEcio#evdoSnr][#cdmaDbm#cdmaEcio]
	        	_sb.append(_timestamp_delta + "#");
	        	_sb.append(_ss.isGsm() ? (1) : (0));

	        	int iGsmSig = _ss.getGsmSignalStrength();
	        	int iGsmBer = _ss.getGsmBitErrorRate();
	        	if ( (-1 != iGsmSig && 99 != iGsmSig) || (-1 != iGsmBer && 99 != iGsmBer) )
	        		_sb.append("#" + iGsmSig + "#" + iGsmBer);

	        	// EVDO
	        	int evdoDbm = _ss.getEvdoDbm();
	        	int evdoEcio = _ss.getEvdoEcio();
	        	int evdoSnr = _ss.getEvdoSnr();
	        	if (-1 != evdoDbm || -1 != evdoEcio || -1 != evdoSnr)
	        		_sb.append("#" + evdoDbm + "#" + evdoEcio + "#" + evdoSnr);

	        	// CDMA
	        	int cdmaDbm = _ss.getCdmaDbm();
	        	int cdmaEcio = _ss.getCdmaEcio();
	        	if (-1 != cdmaDbm || -1 != cdmaEcio)
	        		_sb.append("#" + cdmaDbm + "#" + cdmaEcio);

        	} catch (Exception e) {
        		LOG.stackTrace(TAG, e, null);
        	}
        }
    }

    public static void appendNeighborCellInfo(StringBuilder _sb, String _tag, TelephonyManager _tm) {
        if (null != _tm) {
        	// The block is opened before the try, so the finally always closes it, even if reading
        	// the neighbour cells fails.
        	_sb.append(_tag + OPEN_PCK_INFO);
        	try {
        		List<NeighboringCellInfo> ncells = _tm.getNeighboringCellInfo();
        		if (null != ncells) {
		        	_sb.append("N{" + ncells.size() + CLOSE_TAG);
		        	// Null entries are skipped but still consume an index, so the numbering can
		        	// have gaps, for example n0 then n2. N always holds the full list size.
		        	for (int k=0; k<ncells.size(); ++k) {
		        		NeighboringCellInfo nc = ncells.get(k);
		        		if (null != nc) {
			        		_sb.append("n" + k + "{" +
			        				"t{" + nc.getNetworkType() + "}c{" + nc.getLac() + "#" + nc.getCid() + "}p{" + nc.getPsc()+ "}s{" + nc.getRssi() +  CLOSE_TAG + CLOSE_TAG);
		        		}
		        	}
        		}
        	} catch (Exception e) {
        		LOG.stackTrace(TAG, e, null);
        	} finally {
            	_sb.append(CLOSE_TAG);
        	}
        }
    }


}
