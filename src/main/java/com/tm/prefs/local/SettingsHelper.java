package com.tm.prefs.local;

import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.evnedex.tmplus.R;
import com.tm.location.DeviceLocationView;

/**
 * The engineering part of the middle settings screen: its entries show whether engineering and
 * friendly-user mode are on and which calls the call generator places.
 */
final class SettingsHelper {

	static final String KEY_ENGINEERING = "ENGINEERING_MODE";
	static final String KEY_FRIENDLY_USER = "FRIENDLY_USER_MODE";
	static final String KEY_CALL_GEN = "CALL_GEN_MODE";

	private final PreferenceActivity activity;
	private Preference engineering;
	private Preference friendlyUser;
	private Preference callGen;

	SettingsHelper(PreferenceActivity activity) {
		this.activity = activity;
	}

	@SuppressWarnings("deprecation")
	void initialize() {
		engineering = activity.findPreference(KEY_ENGINEERING);
		friendlyUser = activity.findPreference(KEY_FRIENDLY_USER);
		callGen = activity.findPreference(KEY_CALL_GEN);
	}

	void refresh() {
		engineering.setSummary(LocalPrefs.getEngineeringValue() != 0 ? R.string.middle_mode_on : R.string.middle_mode_off);
		friendlyUser.setSummary(LocalPrefs.getFriendlyUserValue() != 0 ? R.string.middle_mode_on : R.string.middle_mode_off);
		callGen.setSummary(Prefs.getCallMode().name());
	}

	/**
	 * Shows the entries with their values, the modes off while they were never set.
	 */
	static void applyDefaults(SettingsHelper helper) {
		helper.refresh();
	}

	void onPreferenceChanged(String key, DeviceLocationView monitor) {
		refresh();
		if (monitor != null) {
			monitor.refresh();
		}
	}
}
