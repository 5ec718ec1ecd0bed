package com.tm.preferences.store;

import com.tm.monitoring.CoreConfig;
import com.tm.monitoring.CoreMediator;
import com.tm.storage.prefs.Prefs;

/**
 * The middle generation's name for the stored settings it reads and writes.
 */
public final class Settings {

	private static final String KEY_REFERRER = "KEY_INSTALL_REFERRER";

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
}
