package com.tm.speedtest2;

import com.tm.util.MapConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Configuration of one speed test run (steps, transfer sizes, servers, video source). Values are
 * kept in the map under the keys below; setJson takes the client config object "core.st.config",
 * whose keys are the same names.
 */
public class SpeedTestConfig extends MapConfig {

	private static final String KEY_TYPE = "type";
	private static final String KEY_CONFIG_ID = "cfgid";
	private static final String KEY_THROUGHPUT_METHOD = "tputcalc";
	private static final String KEY_APN_OVERRIDE = "apnoverride";
	private static final String KEY_JAVASCRIPT = "javascript";

	private static final String KEY_DL = "dl";
	private static final String KEY_UL = "ul";
	private static final String KEY_PING = "ping";
	private static final String KEY_HTTP_PING = "httpping";
	private static final String KEY_WEB = "web";
	private static final String KEY_VIDEO = "video";
	private static final String KEY_LOCATION = "location";
	private static final String KEY_EXTRA_STEP = "extrastep";
	private static final String KEY_BACKGROUND = "background";
	private static final String KEY_STREAMING = "streaming";
	private static final String KEY_SERVER_SELECTION = "serverselection";
	private static final String KEY_RESULT_SHARING = "resultsharing";
	private static final String KEY_NO_CHECK = "nocheck";
	private static final String KEY_SKIP_DL = "skipdl";
	private static final String KEY_ROUTER_DETECTION = "router";
	private static final String KEY_UPLOAD_RESULTS = "upload";
	private static final String KEY_WAIT_SERVER_LIST = "waitservers";
	private static final String KEY_MAX_STORED_RESULTS = "maxstored";

	private static final String KEY_UL_DELAY = "uldelay";
	private static final String KEY_PING_DELAY = "pingdelay";
	private static final String KEY_WEB_DELAY = "webdelay";
	private static final String KEY_VIDEO_DELAY = "videodelay";

	private static final String KEY_DL_BUFFER = "dlbuffer";
	private static final String KEY_UL_BUFFER = "ulbuffer";
	private static final String KEY_WIFI_DL_MB = "wifidlmb";
	private static final String KEY_LTE_DL_MB = "ltedlmb";
	private static final String KEY_OTHER_DL_MB = "otherdlmb";
	private static final String KEY_WIFI_UL_MB = "wifiulmb";
	private static final String KEY_LTE_UL_MB = "lteulmb";
	private static final String KEY_OTHER_UL_MB = "otherulmb";
	private static final String KEY_WIFI_SUFFIX = "wifisuffix";
	private static final String KEY_LTE_SUFFIX = "ltesuffix";
	private static final String KEY_OTHER_SUFFIX = "othersuffix";

	private static final String KEY_PING_ARGS = "pingargs";
	private static final String KEY_WEB_PAGE_URL = "webpageurl";
	private static final String KEY_WEB_PAGES = "webpages";
	private static final String KEY_SERVERS = "servers";
	private static final String KEY_TEST_URL = "testurl";
	private static final String KEY_TEST_HOST = "testhost";

	private static final String KEY_VIDEO_URL = "videourl";
	private static final String KEY_VIDEO_LOCAL = "videolocal";
	private static final String KEY_VIDEO_OPTION = "videooption";
	private static final String KEY_VIDEO_REFERENCE = "videoref";

	private static final String[] LONG_KEYS = { KEY_UL_DELAY, KEY_PING_DELAY, KEY_WEB_DELAY, KEY_VIDEO_DELAY };

	public SpeedTestConfig() {
	}

	/**
	 * Takes every key of the object. Numbers are kept as int, the delays as long, and arrays as
	 * String[]; a key that is not given keeps its value.
	 */
	public void setJson(JSONObject json) {
		if (json == null)
			return;

		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = json.opt(key);

			if (value instanceof JSONArray) {
				JSONArray array = (JSONArray) value;
				String[] entries = new String[array.length()];
				for (int i = 0; i < array.length(); i++)
					entries[i] = array.optString(i);
				update(key, entries);
			} else if (value instanceof Number) {
				if (isLongKey(key))
					update(key, ((Number) value).longValue());
				else
					update(key, ((Number) value).intValue());
			} else if (value instanceof Boolean || value instanceof String) {
				update(key, value);
			}
		}
	}

	private static boolean isLongKey(String key) {
		for (String longKey : LONG_KEYS) {
			if (longKey.equals(key))
				return true;
		}
		return false;
	}

	private String[] getStrings(String key) {
		Object value = getObject(key, null);
		if (value instanceof String[])
			return (String[]) value;
		return new String[0];
	}

	/**
	 * "automatic" for automatic tests, "manual" otherwise.
	 */
	public String getSpeedtestType() {
		return getString(KEY_TYPE, "manual");
	}

	public int getConfigId() {
		return getInt(KEY_CONFIG_ID, 0);
	}

	/**
	 * How many results the history keeps (DataStore trims above it).
	 */
	public int getMaxStoredResults() {
		return getInt(KEY_MAX_STORED_RESULTS, 100);
	}

	/**
	 * The form of ThroughputCalculationMethod.toInteger().
	 */
	public int getThroughputMethod() {
		return getInt(KEY_THROUGHPUT_METHOD, 1);
	}

	public void setThroughputMethod(int method) {
		update(KEY_THROUGHPUT_METHOD, method);
	}

	public void setApnOverride(boolean override) {
		update(KEY_APN_OVERRIDE, override);
	}

	/**
	 * JavaScript on the page of the web page step.
	 */
	public boolean isJavaScriptEnabled() {
		return getBool(KEY_JAVASCRIPT, true);
	}

	public boolean isDownloadEnabled() {
		return getBool(KEY_DL, true);
	}

	public void setDownloadEnabled(boolean enabled) {
		update(KEY_DL, enabled);
	}

	public void setDownloadTestEnabled(boolean enabled) {
		setDownloadEnabled(enabled);
	}

	public boolean isUploadEnabled() {
		return getBool(KEY_UL, true);
	}

	public void setUploadEnabled(boolean enabled) {
		update(KEY_UL, enabled);
	}

	public void setUploadTestEnabled(boolean enabled) {
		setUploadEnabled(enabled);
	}

	/**
	 * Gates the Wi-Fi pre-download and the ICMP ping.
	 */
	public boolean isHostPingEnabled() {
		return getBool(KEY_PING, true);
	}

	public void setPingEnabled(boolean enabled) {
		update(KEY_PING, enabled);
	}

	public void setPingTestEnabled(boolean enabled) {
		setPingEnabled(enabled);
	}

	public boolean isHttpPingEnabled() {
		return getBool(KEY_HTTP_PING, true);
	}

	public void setHttpPingEnabled(boolean enabled) {
		update(KEY_HTTP_PING, enabled);
	}

	public boolean isWebEnabled() {
		return getBool(KEY_WEB, true);
	}

	public void setWebPageTestEnabled(boolean enabled) {
		update(KEY_WEB, enabled);
	}

	public void setWebsiteTestEnabled(boolean enabled) {
		setWebPageTestEnabled(enabled);
	}

	public boolean isVideoEnabled() {
		return getBool(KEY_VIDEO, true);
	}

	public void setVideoTestEnabled(boolean enabled) {
		update(KEY_VIDEO, enabled);
	}

	public boolean isLocationEnabled() {
		return getBool(KEY_LOCATION, true);
	}

	public void setLocationEnabled(boolean enabled) {
		update(KEY_LOCATION, enabled);
	}

	public boolean isExtraStepEnabled() {
		return getBool(KEY_EXTRA_STEP, false);
	}

	public void setExtraStepEnabled(boolean enabled) {
		update(KEY_EXTRA_STEP, enabled);
	}

	public boolean isBackgroundTestEnabled() {
		return getBool(KEY_BACKGROUND, false);
	}

	public void setBackgroundTestEnabled(boolean enabled) {
		update(KEY_BACKGROUND, enabled);
	}

	public void setStreamingTestEnabled(boolean enabled) {
		update(KEY_STREAMING, enabled);
	}

	public void setServerSelectionEnabled(boolean enabled) {
		update(KEY_SERVER_SELECTION, enabled);
	}

	public void setResultSharingEnabled(boolean enabled) {
		update(KEY_RESULT_SHARING, enabled);
	}

	public boolean isNoCheckNeeded() {
		return getBool(KEY_NO_CHECK, false);
	}

	public boolean isSkipDownload() {
		return getBool(KEY_SKIP_DL, false);
	}

	public boolean isRouterDetectionEnabled() {
		return getBool(KEY_ROUTER_DETECTION, true);
	}

	public boolean isUploadResults() {
		return getBool(KEY_UPLOAD_RESULTS, true);
	}

	public void setUploadResults(boolean upload) {
		update(KEY_UPLOAD_RESULTS, upload);
	}

	public boolean waitForServerList() {
		return getBool(KEY_WAIT_SERVER_LIST, true);
	}

	/**
	 * Minimum last download throughput for the step; 0 runs it always.
	 */
	public long getUploadDelay() {
		return getLong(KEY_UL_DELAY, 0L);
	}

	public long getPingDelay() {
		return getLong(KEY_PING_DELAY, 0L);
	}

	public long getWebDelay() {
		return getLong(KEY_WEB_DELAY, 0L);
	}

	public long getVideoDelay() {
		return getLong(KEY_VIDEO_DELAY, 0L);
	}

	/**
	 * Number of parallel download connections.
	 */
	public int getDownloadBuffer() {
		return getInt(KEY_DL_BUFFER, 2);
	}

	public int getUploadBuffer() {
		return getInt(KEY_UL_BUFFER, 2);
	}

	public int getWifiDownloadMb() {
		return getInt(KEY_WIFI_DL_MB, 100);
	}

	public int getLteDownloadMb() {
		return getInt(KEY_LTE_DL_MB, 50);
	}

	public int getOtherDownloadMb() {
		return getInt(KEY_OTHER_DL_MB, 10);
	}

	public int getWifiUploadMb() {
		return getInt(KEY_WIFI_UL_MB, 25);
	}

	public int getLteUploadMb() {
		return getInt(KEY_LTE_UL_MB, 10);
	}

	public int getOtherUploadMb() {
		return getInt(KEY_OTHER_UL_MB, 5);
	}

	/**
	 * Download paths appended to the host.
	 */
	public String getWifiSuffix() {
		return getString(KEY_WIFI_SUFFIX, "/testfolder/testvec_100M.bin");
	}

	public String getLteSuffix() {
		return getString(KEY_LTE_SUFFIX, "/testfolder/testvec_100M.bin");
	}

	public String getOtherSuffix() {
		return getString(KEY_OTHER_SUFFIX, "/testfolder/testvec_51200.bin");
	}

	public String getPingArguments() {
		return getString(KEY_PING_ARGS, "-c 5");
	}

	public String getPingOptions() {
		return getPingArguments();
	}

	public boolean hasWebPageUrl() {
		String url = getWebPageUrl();
		return url != null && url.length() > 0;
	}

	public String getWebPageUrl() {
		return getString(KEY_WEB_PAGE_URL, null);
	}

	public String[] getWebPages() {
		return getStrings(KEY_WEB_PAGES);
	}

	/**
	 * Server lines of the form "range;url;count;desc".
	 */
	public String[] getServerEntries() {
		return getStrings(KEY_SERVERS);
	}

	public String getTestUrl() {
		return getString(KEY_TEST_URL, "");
	}

	public void setConnTestUrl(String url) {
		update(KEY_TEST_URL, url);
	}

	public String getTestHost() {
		return getString(KEY_TEST_HOST, "");
	}

	public void setConnTestHost(String host) {
		update(KEY_TEST_HOST, host);
	}

	public String getVideoUrl() {
		return getString(KEY_VIDEO_URL, null);
	}

	public void setVideoUrl(String url) {
		update(KEY_VIDEO_URL, url);
	}

	public boolean isVideoLocal() {
		return getBool(KEY_VIDEO_LOCAL, false);
	}

	public void setVideoLocal(boolean local) {
		update(KEY_VIDEO_LOCAL, local);
	}

	public int getVideoOption() {
		return getInt(KEY_VIDEO_OPTION, -1);
	}

	public void setVideoOption(int option) {
		update(KEY_VIDEO_OPTION, option);
	}

	public String getVideoReference() {
		return getString(KEY_VIDEO_REFERENCE, "");
	}

	public void setVideoReference(String reference) {
		update(KEY_VIDEO_REFERENCE, reference);
	}
}
