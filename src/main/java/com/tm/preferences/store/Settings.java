package com.tm.preferences.store;

import com.tm.monitoring.CoreConfig;
import com.tm.monitoring.CoreMediator;
import com.tm.storage.prefs.Prefs;
import com.tm.storage.prefs.PrefsEditor;

/**
 * The middle generation's name for the stored settings it reads and writes.
 */
public final class Settings {

	private static final String KEY_REFERRER = "KEY_INSTALL_REFERRER";
	private static final String KEY_AUTO_TEST_AUTOSTART = "AUTO_TEST_AUTOSTART";
	private static final String KEY_AUTO_TEST_CONFIG = "AUTO_TEST_CONFIG";
	private static final String KEY_LAST_DATA_TRANSMISSION = "AUTO_TEST_LAST_DATA_TRANSMISSION";

	private Settings() {
	}

	public static int getRebootCount() {
		return Prefs.getRebootCount();
	}

	public static void setRebootCount(int count) {
		Prefs.setRebootCount(count);
	}

	/**
	 * True if the client config turned the SDK off.
	 */
	public static boolean isDisabledRemotely() {
		final CoreConfig config = CoreMediator.getClientConfig();
		return config != null && config.isDisabled();
	}

	public static Boolean isServiceDisabled() {
		return isDisabledRemotely();
	}

	/**
	 * 1 when the user started the service (opted in), 0 when he stopped it.
	 */
	public static void setServiceState(int state) {
		Prefs.setOptInState(state);
	}

	/**
	 * True after the user stopped the service: it then stays off.
	 */
	public static boolean isDeactivated() {
		return Boolean.FALSE.equals(Prefs.getOptInState());
	}

	public static String getUserId() {
		return Prefs.getRandomId();
	}

	public static void setReferrer(String referrer) {
		Prefs.save(KEY_REFERRER, referrer);
	}

	/**
	 * True when an automatic test plan starts by itself, whatever the plan says.
	 */
	public static boolean isAutoStartEnabled() {
		return Prefs.readBoolean(KEY_AUTO_TEST_AUTOSTART, false);
	}

	/**
	 * The stored automatic test plan; empty for none.
	 */
	public static void setAutoTestConfig(String config) {
		Prefs.save(KEY_AUTO_TEST_CONFIG, config);
	}

	/**
	 * Wall-clock time of the last report of an automatic data transmission task, 0 for none.
	 */
	public static long getLastDataTransmissionTime() {
		return Prefs.readLong(KEY_LAST_DATA_TRANSMISSION, 0L);
	}

	public static void setLastDataTransmissionTime(long time) {
		final PrefsEditor editor = new PrefsEditor();
		editor.putLong(KEY_LAST_DATA_TRANSMISSION, time);
		editor.apply();
	}
}
