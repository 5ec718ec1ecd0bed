package com.tm.monitoring;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.tm.permission.PermissionModule;
import com.tm.util.KeyValueStore;
import com.tm.util.LOG;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The oldest generation's configuration: the "core.*" keys of the embedded and remote config
 * files (the same keys that {@link CoreConfig} reads for the current engine), read through the
 * names its callers use. "core.permissions" goes to the {@link PermissionModule}. Its database and
 * preferences default to names of their own, apart from those of the current engine.
 */
public class TMConfiguration extends KeyValueStore {

	private static final String TAG = "RO.TMConfiguration";

	/** Sets the values that depend on the installed app: its version name and code. */
	public void updateRODefault(final Context _context) {
		try {
			final PackageInfo info = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
			put("core.app.ver", info.versionName == null ? "" : info.versionName);
			put("core.app.vcode", info.versionCode);
		} catch (final Exception e) {
			LOG.stackTrace(TAG, e);
		}
	}

	/**
	 * Takes every key of the object; strings, numbers, flags (0/1 or boolean) and string arrays are
	 * kept as they come. Returns false when a value could not be read.
	 */
	public boolean updateFromJsonObject(final JSONObject _json) {
		if (_json == null || _json.length() == 0) return false;
		boolean ok = true;
		final Iterator<String> keys = _json.keys();
		while (keys.hasNext()) {
			final String key = keys.next();
			try {
				final Object value = _json.get(key);
				if (key.equals("core.permissions")) {
					PermissionModule.theInstance().update((JSONObject) value);
				} else if (value instanceof JSONArray) {
					final JSONArray array = (JSONArray) value;
					final String[] strings = new String[array.length()];
					for (int i = 0; i < strings.length; ++i) strings[i] = array.getString(i);
					put(key, strings);
				} else if (value instanceof Boolean) {
					put(key, (Boolean) value);
				} else if (value instanceof Integer) {
					put(key, (Integer) value);
				} else if (value instanceof Long) {
					put(key, (Long) value);
				} else if (value instanceof Number) {
					put(key, ((Number) value).doubleValue());
				} else {
					put(key, String.valueOf(value));
				}
			} catch (final Exception e) {
				LOG.stackTrace(TAG, e);
				ok = false;
			}
		}
		return ok;
	}

	private boolean flag(final String key, final boolean defaultValue) {
		final Object value = getObject(key, null);
		if (value instanceof Boolean) return (Boolean) value;
		if (value instanceof Number) return ((Number) value).intValue() != 0;
		if (value instanceof String) return "1".equals(value) || "true".equalsIgnoreCase((String) value);
		return defaultValue;
	}

	private long number(final String key, final long defaultValue) {
		final Object value = getObject(key, null);
		return value instanceof Number ? ((Number) value).longValue() : defaultValue;
	}

	private Class<?>[] classes(final String key) {
		final List<Class<?>> list = new ArrayList<Class<?>>();
		for (final String name : get(key, new String[0])) {
			try {
				list.add(Class.forName(name));
			} catch (final ClassNotFoundException e) {
				LOG.stackTrace(TAG, e);
			}
		}
		return list.toArray(new Class<?>[list.size()]);
	}

	public PermissionModule getPermissions() { return PermissionModule.theInstance(); }

	public long getConfigId() { return number("core.config.id", 0); }

	public String getUrlCfg() { return get("core.url.cfg", ""); }
	public String getSTCfgLocationName() { return get("core.location.cfg.speedtest", ""); }
	public String[] getSpeedTestURLs() { return get("core.st.urls", new String[0]); }
	public String getConnTestUrl() { return get("core.conntest.url", "https://www.google.com/favicon.ico"); }
	public String getLZ1() { return get("core.lz.01", ""); }
	public String getLZ2() { return get("core.lz.02", ""); }
	public String getLZrealtime1() { return get("core.lz.rt01", ""); }
	public String getLZRTIncidents() { return get("core.lz.rtic01", ""); }
	public String getLZfeedback() { return get("core.url.fbk.QoS", ""); }
	public String getLZfeedbackA() { return get("core.url.fbk.App", ""); }
	public String getLZfeedbackI() { return get("core.url.fbk.Incident", ""); }
	public String getFacebookFeedbackURL() { return get("core.url.fbk.facebook", ""); }
	public String getFacebookAppId() { return get("core.facebook.appid", ""); }
	public String getGmapReleaseKey() { return get("core.gmap.key.release", ""); }
	public String getGmapDebugKey() { return get("core.gmap.key.debug", ""); }

	public String getDBName() { return get("core.db.name", "ro_core_tm.db"); }
	public String getPrefsName() { return get("core.localprefs.name", "ro_core_tm_prefs"); }
	public int getMaxLocations() { return (int) number("core.locations.max", 300); }
	public int getMaxBackLogs() { return (int) number("core.backlogs.max", 30); }
	public int getSpeedTestDBSize() { return (int) number("core.st.db.size", 500); }

	public String getAppVersion() { return get("core.app.ver", ""); }
	public String getAppVersionName() { return get("core.app.vname", "CoreLib"); }
	public boolean isLib() { return flag("core.flag.lib", false); }
	public String getCoreLibVersion() { return get("core.lib.ver", ""); }
	public int getCoreLibVersionCode() { return (int) number("core.lib.vcode", 0); }

	public boolean isTMPlus() { return flag("core.flag.tmplus", false); }
	public boolean isAutoOptIn() { return flag("core.flag.optin.auto", false); }
	public boolean isEngineeringApp() { return flag("core.flag.engineering.app", false); }
	public boolean isEngineeringMode() { return flag("core.flag.engineering", false); }

	public Class<?>[] getWidgetCall() { return classes("core.widgets.call"); }
	public Class<?>[] getWidgetSMS() { return classes("core.widgets.sms"); }
	public Class<?>[] getWidgetTraffic() { return classes("core.widgets.traffic"); }

	public boolean resetAppTraces() { return flag("core.reset.apptraces", true); }
	public boolean resetSMSData() { return flag("core.reset.smsdata", true); }
	public boolean resetVoiceData() { return flag("core.reset.voicedata", true); }
	public boolean resetQOSTrace() { return flag("core.reset.qostrace", true); }
	public boolean resetConnectionSetups() { return flag("core.reset.connectionsetup", true); }
	public boolean resetSpeedTestHistory() { return flag("core.reset.speedtesthistory", true); }
}
