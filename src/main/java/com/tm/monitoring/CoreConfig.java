package com.tm.monitoring;

import com.tm.permission.FeatureFlags;
import com.tm.speedtest2.SpeedTestConfig;
import com.tm.util.DataCodec;
import com.tm.util.KeyValueStore;
import com.tm.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/*
 * Contains the RO Core client config. Values are read from JSON config objects and
 * stored with the type of their default value; unset keys return their defaults.
 */
public class CoreConfig extends KeyValueStore {

	private enum ValueType {
		STRING, BOOLEAN, INT, LONG, DOUBLE, STRING_ARRAY
	}

	final private static String[] msgTransPkgs = new String[0];
	final private static String[] wifiSsidFilter = new String[0];
	final private static String[] prefsKeys = new String[0];
	final private static String[] prefsValues = new String[0];
	final private static String[] prefsValueTypes = new String[0];
	private static final HashMap<String, ValueType> typesByKey = new HashMap<String, ValueType>();
	private static boolean procFlag;
	private final FeatureFlags permissions = new FeatureFlags();
	private final SpeedTestConfig speedTestConfig = new SpeedTestConfig();

	static {

		typesByKey.put("core.config.id", typeOf(0L));
		typesByKey.put("core.app.vcode", typeOf(780));
		typesByKey.put("core.app.ver", typeOf("5.1.0.beta4"));
		typesByKey.put("core.app.vname", typeOf("CoreLib"));
		typesByKey.put("core.lz.01", typeOf(""));
		typesByKey.put("core.lz.02", typeOf(""));
		typesByKey.put("core.lz.debug", typeOf(""));
		typesByKey.put("core.lz.rt01", typeOf(""));
		typesByKey.put("core.lz.rtic01", typeOf(""));
		long txIntervalWifiHours = 22;
		typesByKey.put("core.tx.interval.wifi.hours", typeOf(txIntervalWifiHours));
		long txIntervalMobileHours = 30;
		typesByKey.put("core.tx.interval.mobile.hours", typeOf(txIntervalMobileHours));
		long txIntervalStoreHours = 36;
		typesByKey.put("core.tx.interval.store.hours", typeOf(txIntervalStoreHours));
		typesByKey.put("core.url.fbk.QoS", typeOf(""));
		typesByKey.put("core.url.fbk.App", typeOf(""));
		typesByKey.put("core.url.fbk.Incident", typeOf(""));
		typesByKey.put("core.url.fbk.SpeedOthers", typeOf(""));
		typesByKey.put("core.url.hostinfo", typeOf(""));
		typesByKey.put("core.url.service.store", typeOf("/Services/StoreMessage/"));
		typesByKey.put("core.url.service.feedback", typeOf("/Services/Feedback/"));
        typesByKey.put("core.url.service.incident", typeOf(""));
		typesByKey.put("core.url.cfg", typeOf(""));
		typesByKey.put("core.location.cfg.speedtest", typeOf(""));
		typesByKey.put("core.location.cfg.coveragemap", typeOf("etc/heatmap_tm_v02.txt"));
		typesByKey.put("core.url.fmt", typeOf(""));
		typesByKey.put("core.db.name", typeOf("ro_core.db"));
		typesByKey.put("core.localprefs.name", typeOf("ro_core_prefs"));
		typesByKey.put("core.logprefs.name", typeOf("ro_core_logs"));
		typesByKey.put("core.flag.tmplus", typeOf(false));
		typesByKey.put("core.flag.optin.auto", typeOf(false));
		typesByKey.put("core.flag.key_y1", typeOf(false));
		typesByKey.put("core.flag.rt", typeOf(false));
		typesByKey.put("core.flag.st.sessionid", typeOf(false));
		typesByKey.put("core.flag.rt.filter", typeOf(""));
		typesByKey.put("core.conntest.url", typeOf("https://www.google.com/favicon.ico"));
		typesByKey.put("core.locations.persistent", typeOf(true));
		typesByKey.put("core.locations.max", typeOf(300));
		typesByKey.put("core.locations.wifi.scan", typeOf(true));
		typesByKey.put("core.locations.crit.acc.min", typeOf(1000));
		typesByKey.put("core.locations.crit.dur", typeOf(55000L));
		typesByKey.put("core.locations.crit.dist", typeOf(15.0));
		typesByKey.put("core.locations.crit.dist.short", typeOf(600000L));
		typesByKey.put("core.locations.crit.acc", typeOf(2));
		typesByKey.put("core.locations.crit.force", typeOf(false));
		typesByKey.put("core.reset.apptraces", typeOf(true));
		typesByKey.put("core.reset.smsdata", typeOf(true));
		typesByKey.put("core.reset.voicedata", typeOf(true));
		typesByKey.put("core.reset.qostrace", typeOf(true));
		typesByKey.put("core.reset.connectionsetup", typeOf(true));
		typesByKey.put("core.reset.speedtesthistory", typeOf(true));
		typesByKey.put("core.reset.scheduledtasks", typeOf(true));
		typesByKey.put("core.reset.feedbacktickets", typeOf(true));
		typesByKey.put("core.reset.facetime", typeOf(true));
		typesByKey.put("core.reset.signalstrength", typeOf(true));
		typesByKey.put("core.reset.battery", typeOf(true));
		typesByKey.put("core.reset.rattrace", typeOf(true));
		typesByKey.put("core.reset.prefs.keys", typeOf(prefsKeys));
		typesByKey.put("core.reset.prefs.values", typeOf(prefsValues));
		typesByKey.put("core.reset.prefs.valuetypes", typeOf(prefsValueTypes));
		typesByKey.put("core.msg.trans.pkgs", typeOf(msgTransPkgs));
		typesByKey.put("core.wifi.ssid.filter", typeOf(wifiSsidFilter));
		typesByKey.put("core.wifi.ssid.mask", typeOf(""));
		typesByKey.put("core.wifi.cap", typeOf(false));
		typesByKey.put("core.flag.proc", typeOf(procFlag));
		typesByKey.put("core.flag.monitor", typeOf(false));
		typesByKey.put("core.flag.disabled", typeOf(false));
		typesByKey.put("core.flag.questionnaire", typeOf(false));
		typesByKey.put("core.flag.st.sessionid", typeOf(false));
	}

	protected CoreConfig() {
		super();
	}

	protected FeatureFlags getPermissions() {
		return permissions;
	}


	protected boolean applyJson(JSONObject json) {

		if (json == null || json.length() == 0) {
			return false;
		}

		boolean result = true;
		final Iterator<String> jsonKeys = json.keys();
		while (jsonKeys.hasNext()) {
			final String key = jsonKeys.next();

			try {
				if (key.equals("core.permissions"))
				{
					final JSONObject featureflags = json.getJSONObject(key);
					permissions.updateFromJson(featureflags);
					continue;
				}
				if (key.equals("core.st.config"))
				{
					final JSONObject speedtestConf = json.getJSONObject(key);
					speedTestConfig.setJson(speedtestConf);
					continue;
				}

				// Check if we know this key
				if (typesByKey.containsKey(key)) {
					// Apply value with the "right" type according to the default mapping
					ValueType type = typesByKey.get(key);
					switch (type) {
						case STRING:
							put(key, json.getString(key));
							continue;
						case BOOLEAN:
							put(key, json.getInt(key) != 0);
							continue;
						case INT:
							put(key, json.getInt(key));
							continue;
						case LONG:
							put(key, json.getLong(key));
							continue;
						case DOUBLE:
							put(key, json.getDouble(key));
							continue;
						case STRING_ARRAY:
							final String[] stringArray = DataCodec.getStringArray(json, key, null);
							if (stringArray != null) {
								put(key, stringArray);
								continue;
							}
							break;
						default:
							Logger.warn("RO.TMConfiguration",
									"Found unknown data type in config: " + type.toString() + ".");
							break;
					}
				} else {
					if (key.startsWith("header.")) {
						// Ignore all values starting with "header.".
						continue;
					}
					// Something else is inside the config which we don't know
					Logger.warn("RO.TMConfiguration", "Found unknown key in config: " + key + ".");
				}
			} catch (Exception ex) {
				Logger.error("RO.TMConfiguration", ex);
			}
			// Set result to false as we were not able to successfully read all config values
			result = false;
		}

		return result;
	}

	/**
	 * @param value String, Integer, Long, Double, Boolean or String[]
	 * @return Enum with the type of the value parameter
	 */
	private static ValueType typeOf(Object value) {

		final Class<?> clazz = value.getClass();

		if (String.class == clazz) {
			return ValueType.STRING;
		} else if (Double.class == clazz) {
			return ValueType.DOUBLE;
		} else if (Integer.class == clazz) {
			return ValueType.INT;
		} else if (Long.class == clazz) {
			return ValueType.LONG;
		} else if (Boolean.class == clazz) {
			return ValueType.BOOLEAN;
		} else if (String[].class == clazz) {
			return ValueType.STRING_ARRAY;
		}

		// We should usually not get here, but we MUST return a value in any case
		return ValueType.STRING;

	}

	/**
	 * Returns the name set in config
	 *
	 * @return Name of the DB file or default value
	 */
	public String getDbName() {
		return get("core.db.name", "ro_core.db");
	}

	/**
	 * Returns the name set in config
	 *
	 * @return Name of the preferences file or default value
	 */
	public String getLocalPrefsName() {
		return get("core.localprefs.name", "ro_core_prefs");
	}

	/**
	 * Returns the name set in config
	 *
	 * @return Name of the logging preferences file or default value
	 */
	public String getLogPrefsName() {
		return get("core.logprefs.name", "ro_core_logs");
	}

	/**
	 * Returns whether to automatically enable Optin set in config
	 *
	 * @return boolean true = automatically enabling Optin, false = don't enable automatically
	 */
	public boolean isOptInAuto() {
		return get("core.flag.optin.auto", false);
	}

	/**
	 * Returns whether the key_y1 is set in config
	 *
	 * @return boolean true = core is in key_y1, false = not in key_y1
	 */
	public boolean isKeyY1() {
		return get("core.flag.key_y1", false);
	}


	/**
	 * Returns whether the TMPlus is set in config
	 *
	 * @return boolean true = core is in TMPlus, false = not in TMPlus
	 */
	public boolean isTmPlus() {
		return get("core.flag.tmplus", false);
	}

	public void setTmPlus(boolean tm) {
		put("core.flag.tmplus", tm);
	}

	/**
	 * Returns the application name set in config
	 *
	 * @return Application name or default value
	 */
	public String getAppName() {
		return get("core.app.vname", "CoreLib");
	}

	/**
	 * Returns the application version set in config
	 *
	 * @return Application version or default value
	 */
	public String getAppVersion() {
		return get("core.app.ver", "5.1.0.beta4");
	}

	public void setAppVersion(String version) {
		put("core.app.ver", version);
	}

	/**
	 * Returns the application version code set in config
	 *
	 * @return Application version code or default value
	 */
	public int getAppVersionCode() {
		return get("core.app.vcode", 780);
	}

	public void setAppVersionCode(int versionCode) {
		put("core.app.vcode", versionCode);
	}

	/**
	 * Returns the configuration ID
	 *
	 * @return configuration ID
	 */
	public long getConfigId() {
		return get("core.config.id", 0L);
	}

	/**
	 * Returns the connection test URL
	 *
	 * @return connection test URL or default value
	 */
	public String getConnTestUrl() {
		return get("core.conntest.url", "https://www.google.com/favicon.ico");
	}

	public void setConnTestUrl(String connTestUrl) {
		put("core.conntest.url", connTestUrl);
	}

	/**
	 * Returns landing zone 01 URL
	 *
	 * @return Landing zone 01 URL
	 */
	public String getLz01() {
		return get("core.lz.01", "");
	}

	public void setLz01(String lz01) {
		put("core.lz.01", lz01);
	}

	/**
	 * Returns landing zone 02 URL
	 *
	 * @return Landing zone 02 URL
	 */
	public String getLz02() {
		return get("core.lz.02", "");
	}

	public void setLz02(String lz02) {
		put("core.lz.02", lz02);
	}

	/**
	 * Returns the landing zone 01 realtime URL
	 *
	 * @return Realtime URL or default value
	 */
	public String getLzRt01() {
		return get("core.lz.rt01", "");
	}

	public void setLzRt01(String lz01) {
		put("core.lz.rt01", lz01);
	}

	/**
	 * Returns feedback QoS URL
	 *
	 * @return Feedback QoS URL or default value
	 */
	public String getFbkQoSUrl() {
		return get("core.url.fbk.QoS", "");
	}

	/**
	 * Returns feedback App URL
	 *
	 * @return Feedback App URL or default value
	 */
	public String getFbkAppUrl() {
		return get("core.url.fbk.App", "");
	}

	/**
	 * Returns the landing zone debug URL
	 *
	 * @return Landing zone debug URL or default value
	 */
	public String getLzDebug() {
		return get("core.lz.debug", "");
	}

	/**
	 * Returns the hours interval to transmit data on WiFi
	 *
	 * @return Hours interval or default value
	 */
	public long getTxIntervalWifiHours() {
		return get("core.tx.interval.wifi.hours", 22L);
	}

	/**
	 * Returns the hours interval to transmit data on Mobile
	 *
	 * @return Hours interval or default value
	 */
	public long getTxIntervalMobileHours() {
		return get("core.tx.interval.mobile.hours", 30L);
	}

	/**
	 * Returns the hours to transmit data on Mobile if storing
	 *
	 * @return Hours or default value
	 */
	public long getTxIntervalStoreHours() {
		return get("core.tx.interval.store.hours", 36L);
	}

	/**
	 * Returns the configuration URL
	 *
	 * @return Configuration URL or default value
	 */
	public String getCfgUrl() {
		return get("core.url.cfg", "");
	}

	/**
	 * Returns the format URL
	 *
	 * @return Format URL or default value
	 */
	public String getUrlFmt() {
		return get("core.url.fmt", "");
	}

	/**
	 * Returns the speedtest configuration
	 *
	 * @return Speedtest configuration or default value
	 */
	public String getSpeedtestCfg() {
		return get("core.location.cfg.speedtest", "");
	}


	/**
	 * set the coverage map
	 *
	 * @param mapPrefix map file prefix name
	 */
	public void setCoverageMapCfg(String mapPrefix) {
		put("core.location.cfg.coveragemap", mapPrefix);;
	}

	/**
	 * get the coverage map
	 *
	 * @return map file prefix or default value
	 */
	public String getCoverageMapCfg() {
		return get("core.location.cfg.coveragemap", "etc/heatmap_tm_v02.txt");
	}

	/**
	 * Returns whether core is in real time mode
	 *
	 * @return Whether core is in real time mode
	 */
	public boolean isRt() {
		return get("core.flag.rt", false);
	}

	/**
	 * Returns whether speed test ids are built from the session id instead of the unique id
	 */
	public boolean useSessionId() {
		return get("core.flag.st.sessionid", false);
	}

	/**
	 * Returns the default real time filter
	 *
	 * @return Default real time filter or default value
	 */
	public String getRtFilter() {
		return get("core.flag.rt.filter", "");
	}

	/**
	 * Returns whether to persist locations
	 *
	 * @return Whether to persist locations
	 */
	public boolean isLocationsPersistent() {
		return get("core.locations.persistent", true);
	}

	/**
	 * Returns max persisted locations
	 *
	 * @return Max persisted locations or default value
	 */
	public int getLocationsMax() {
		return get("core.locations.max", 300);
	}

	/**
	 * Returns whether to scan Wi-Fi copy
	 *
	 * @return Whether to scan Wi-Fi copy or default value
	 */
	public boolean isWifiScan() {
		return get("core.locations.wifi.scan", true);
	}

	/**
	 * Returns minimum critical location accuracy used to filter fine location
	 *
	 * @return Min critical location accuracy or default value
	 */
	public int getCritAccMin() {
		return get("core.locations.crit.acc.min", 1000);
	}

	/**
	 * Returns duration for a critical location
	 *
	 * @return Duration for a critical location or default value
	 */
	public long getCritDur() {
		return get("core.locations.crit.dur", 55000L);
	}

	/**
	 * Returns the location refine criteria distance
	 *
	 * @return Distance or default value
	 */
	public double getCritDist() {
		return get("core.locations.crit.dist", 15.0);
	}

	/**
	 * Returns the location refine criteria short distance
	 *
	 * @return Short distance or default value
	 */
	public long getCritDistShort() {
		return get("core.locations.crit.dist.short", 600000L);
	}

	/**
	 * Returns critical location accuracy used to filter fine location
	 *
	 * @return Critical location accuracy or default value
	 */
	public int getCritAcc() {
		return get("core.locations.crit.acc", 2);
	}

	/**
	 * Returns whether force locations is enabled
	 *
	 * @return Whether force locations is enabled or default value
	 */
	public boolean isCritForce() {
		return get("core.locations.crit.force", false);
	}

	public void setLzRtic01(String lzRtic01) {
		put("core.lz.rtic01", lzRtic01);
	}

	/**
	 * Returns the landing zone realtime incident 01 URL
	 *
	 * @return Realtime incident URL or default value
	 */
	public String getLzRtic01() {
		return get("core.lz.rtic01", "");
	}

	/**
	 * Returns the feedback incident URL
	 *
	 * @return Feedback incident URL or default value
	 */
	public String getFbkIncidentUrl() {
		return get("core.url.fbk.Incident", "");
	}

	/**
	 * Returns the feedback speed others URL
	 *
	 * @return Feedback speed others URL or default value
	 */
	public String getFbkSpeedOthersUrl() {
		return get("core.url.fbk.SpeedOthers", "");
	}

	/**
	 * Returns the URL of the service that locates remote hosts by their address
	 *
	 * @return Host location service URL or default value
	 */
	public String getHostInfoUrl() {
		return get("core.url.hostinfo", "");
	}

	/**
	 * Returns the store message service URL
	 *
	 * @return Store message service URL or default value
	 */
	public String getStoreServiceUrl() {
		return get("core.url.service.store", "/Services/StoreMessage/");
	}

	/**
	 * Returns the feedback service URL
	 *
	 * @return Feedback service URL or default value
	 */
	public String getFeedbackServiceUrl() {
		return get("core.url.service.feedback", "/Services/Feedback/");
	}

    /**
     * Returns the incidents service URL
     *
     * @return Incident service URL or default value
     */
    public String getIncidentServiceUrl() {
        return get("core.url.service.incident", "/Services/Incidents/");
    }

	/**
	 * Returns whether to reset app traces
	 *
	 * @return Whether to reset app traces
	 */
	public boolean isResetAppTraces() {
		return get("core.reset.apptraces", true);
	}

	/**
	 * Returns whether to reset SMS data
	 *
	 * @return Whether to reset SMS data
	 */
	public boolean isResetSmsData() {
		return get("core.reset.smsdata", true);
	}

	/**
	 * Returns whether to reset voice data
	 *
	 * @return Whether to reset voice data
	 */
	public boolean isResetVoiceData() {
		return get("core.reset.voicedata", true);
	}

	/**
	 * Returns whether to reset QoS trace
	 *
	 * @return Whether to reset QoS trace
	 */
	public boolean isResetQosTrace() {
		return get("core.reset.qostrace", true);
	}

	/**
	 * Returns whether to reset connection setup
	 *
	 * @return Whether to reset connection setup
	 */
	public boolean isResetConnectionSetup() {
		return get("core.reset.connectionsetup", true);
	}

	/**
	 * Returns whether to reset speed test history
	 *
	 * @return Whether to reset speed test history
	 */
	public boolean isResetSpeedTestHistory() {
		return get("core.reset.speedtesthistory", true);
	}

	/**
	 * Returns whether to reset scheduled tasks
	 *
	 * @return Whether to reset scheduled tasks
	 */
	public boolean isResetScheduledTasks() {
		return get("core.reset.scheduledtasks", true);
	}

	/**
	 * Returns whether to reset feedback tickets
	 *
	 * @return Whether to reset feedback tickets
	 */
	public boolean isResetFeedbackTickets() {
		return get("core.reset.feedbacktickets", true);
	}

	/**
	 * Returns whether to reset face time
	 *
	 * @return Whether to reset face time
	 */
	public boolean isResetFaceTime() {
		return get("core.reset.facetime", true);
	}

	/**
	 * Returns whether to reset battery
	 *
	 * @return Whether to reset battery
	 */
	public boolean isResetBattery() {
		return get("core.reset.battery", true);
	}

	/**
	 * Returns whether to reset RAT trace
	 *
	 * @return Whether to reset RAT trace
	 */
	public boolean isResetRatTrace() {
		return get("core.reset.rattrace", true);
	}

	/**
	 * Returns whether to reset signal strength
	 *
	 * @return Whether to reset signal strength
	 */
	public boolean isResetSignalStrength() {
		return get("core.reset.signalstrength", true);
	}

	/**
	 * Returns the whitelist for Message delivery service
	 *
	 * @return Whitelist of packages for Message delivery service
	 */
	public String[] getMsgTransPkgs() {
		return get("core.msg.trans.pkgs", msgTransPkgs);
	}

	/** The Speedtest config class
	 */
	public SpeedTestConfig getSpeedTestConfig(){
		return speedTestConfig;
	}

	/**
	 * Returns the whitelist for Wi-Fi SSID
	 *
	 * @return Whitelist of Wi-Fi SSIDs
	 */
	public String[] getWifiSsidFilter() {
		return get("core.wifi.ssid.filter", wifiSsidFilter);
	}

	/**
	 * Returns the Wi-Fi SSID mask
	 *
	 * @return Wi-Fi SSID mask
	 */
	public String getWifiSsidMask() {
		return get("core.wifi.ssid.mask", "");
	}

	/**
	 * Returns the preferences reset information
	 *
	 * @return Preference reset information for List
	 */
	public List<String[]> getPrefsResetList() {
		final String[] resetKeys = get("core.reset.prefs.keys", prefsKeys);
		final String[] resetValues = get("core.reset.prefs.values", prefsValues);
		final String[] resetValueTypes = get("core.reset.prefs.valuetypes", prefsValueTypes);
		//Return empty list if keys, values and value types do not match or keys are empty
		List<String[]> rl = new ArrayList<String[]>();
		if (resetKeys.length > 0 && resetValues.length > 0 && resetValueTypes.length > 0 && resetKeys.length == resetValues.length
				&& resetKeys.length == resetValueTypes.length) {
			for (int i = 0; i < resetKeys.length; i++) {
				rl.add(new String[]{resetKeys[i], resetValues[i], resetValueTypes[i]});
			}
		}

		return rl;
	}

	/**
	 * Returns whether the proc flag is set
	 *
	 * @return Whether the proc flag is set
	 */
	public boolean isProc() {
		return get("core.flag.proc", procFlag);
	}

	/**
	 * Sets the Wi-Fi capabilities presence
	 *
	 * @param present Whether Wi-Fi capabilities are present
	 */
	public void setWifiCap(boolean present) {
		put("core.wifi.cap", present);
	}
	/**
	 * Returns the Wi-Fi capabilities presence
	 *
	 * @return Whether Wi-Fi capabilities are present
	 */
	public boolean isWifiCap() {
		return get("core.wifi.cap", false);
	}

	/**
	 * Applies the debug landing zone to all landing zones
	 *
	 * @param forceAll whether to apply the debug landing zone
	 */
	public void applyDebugLzValues(boolean forceAll) {
		if (forceAll){
			setLz01(getLzDebug());
			setLz02(getLzDebug());
			setLzRt01(getLzDebug());
			setLzRtic01(getLzDebug());
		}
	}

	/**
	 * Sets whether the data monitor of the app is enabled
	 *
	 * @param enabled Whether the monitor is enabled
	 */
	public void setMonitorEnabled(boolean enabled) {
		put("core.flag.monitor", enabled);
	}

	/**
	 * Returns whether the data monitor of the app is enabled
	 *
	 * @return Whether the monitor is enabled
	 */
	public boolean isEnabled() {
		return get("core.flag.monitor", false);
	}

	/**
	 * Returns whether the remote config disabled the core
	 *
	 * @return Whether the core is disabled
	 */
	public boolean isDisabled() {
		return get("core.flag.disabled", false);
	}

	/**
	 * Returns whether voice usage is monitored
	 *
	 * @return Whether calls are monitored
	 */
	public boolean isVoiceEnabled() {
		return permissions.isCallsEnabled();
	}

	public boolean isOptInByDefault() {
		return isOptInAuto();
	}

	public String getApiPath() {
		return getFeedbackServiceUrl();
	}

	public String getDatabaseName() {
		return getDbName();
	}

	public boolean isProcessStatsEnabled() {
		return isProc();
	}

	public String getPreferencesName() {
		return getLocalPrefsName();
	}

	public SpeedTestConfig getSpeedTest() {
		return getSpeedTestConfig();
	}

	public static String getVersionString() {
		return "5.1.0.beta4-20180725-095446_ca68c8";
	}

	public int getVersionCode() {
		return 780;
	}

	public String getBuildVersion() {
		return "5.1.0.beta4";
	}
}
