/*
 * Builds the settings screen by stacking preference XML resources: one set for plus builds and one
 * for others, then shared general and info sets, and extra engineering sets when engineering mode
 * can be enabled. It then wires click listeners onto named entries and, if the intent carries a
 * target, opens a location dialog and scrolls the list to it. While resumed it listens for shared
 * preference changes. Every change refreshes the dialog summaries across the screen. Specific keys
 * toggle the speed notification, or flip engineering or friendly-user mode when both takt values
 * match a configured pair.
 */
package com.tm.prefs.local;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tm.location.DeviceLocationView;
import com.tm.util.ActivityLauncher;
import com.tm.res.IdRes;
import com.tm.res.LayoutIds;
import com.tm.res.XmlIds;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.MonitoringSettings;
import com.tm.view.settings.SetLocationHomeDialog;
import com.tm.view.settings.SetLocationWorkDialog;
import com.tm.prefs.local.dialogs.TMDialogPreference;
import com.tm.widget.NotificationController;

@SuppressWarnings("deprecation")
/**
 * TM Preferences
 */
public class NewSettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Obtained again and started in every onResume, and handed to settingsHelper on each change;
	 * it stays null until the first onResume.
	 */
	private DeviceLocationView monitor;
	SharedPreferences sharedPrefs;
	/**
	 * Non-null only in plus builds where engineering mode can be enabled, which is why
	 * onSharedPreferenceChanged checks it before use.
	 */
	SettingsHelper settingsHelper;

	ListView listView;

	/**
	 * Recurses into categories and copies each TMDialogPreference's own getSummary() into its
	 * displayed summary; other preference types, including nested PreferenceScreens, are left
	 * untouched.
	 */
	private void updateSummaries(Preference p) {
		if (p instanceof PreferenceCategory) {
			PreferenceCategory pCat = (PreferenceCategory) p;
			for (int i = 0; i < pCat.getPreferenceCount(); i++) {
				updateSummaries(pCat.getPreference(i));
			}
		} else if (p instanceof TMDialogPreference) {
			TMDialogPreference dialogPref = (TMDialogPreference) p;
			p.setSummary(dialogPref.getSummary());
		}
	}

	private void showStateToast(String mode, int state) {
		// A state of 0 means enabled and any other value means disabled; callers pass 0 exactly
		// when they switch a mode on.
		Toast.makeText(this, mode + " " + (state == 0 ? "enabled" : "disabled"), Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activity_settings);

		((TextView) findViewById(IdRes.versionInfo)).setText("v " + ActivityLauncher.getVersion());

		listView = getListView();
		listView.setDivider(null);
		listView.setDividerHeight(0);

		sharedPrefs = LocalPrefs.getSharedPrefs();
		MonitoringSettings settings = Monitor.getSettings();

		// These calls only ever set the local flags to 1 when the settings report a mode active;
		// nothing here clears them.
		if (settings.isEngineeringModeActive()) {
			LocalPrefs.setEngineeringMode(1);
		}

		if (settings.isFriendlyUserModeActive()) {
			LocalPrefs.setFriendlyUserMode(1);
		}

		final PreferenceManager preferenceManager = getPreferenceManager();
		// The manager is pointed at this file before any addPreferencesFromResource call, so the
		// inflated preferences read and write that file.
		preferenceManager.setSharedPreferencesName(Monitor.getSettings().getSharedPrefsName());
		preferenceManager.setSharedPreferencesMode(MODE_PRIVATE);

		final boolean isPlus = Monitor.getSettings().isPlus();
		if (isPlus) {
			addPreferencesFromResource(XmlIds.preferences_tmplus_61);
		} else {
			addPreferencesFromResource(XmlIds.preferences_tm_61);
		}

		// Resources are appended in call order, so this order fixes each entry's position on
		// screen, which the scroll index below relies on.
		addPreferencesFromResource(XmlIds.preferences_general_tm_61);
		addPreferencesFromResource(XmlIds.preferences_info_tm_61);

		if (isPlus) {
			if (Monitor.getSettings().canEnableEngineeringMode()) {
				addPreferencesFromResource(XmlIds.preferences_engineering);
				addPreferencesFromResource(XmlIds.preferences_friendly_user);
				addPreferencesFromResource(XmlIds.preferences_call_gen);

				settingsHelper = new SettingsHelper(this);
				settingsHelper.initialize();
				settingsHelper.refresh();

				// Defaults are applied only after initialize and refresh have run on the helper.
				SettingsHelper.applyDefaults(settingsHelper);
			}
		}

		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
			updateSummaries(getPreferenceScreen().getPreference(i));
		}

		// These keys must exist in the inflated XML; findPreference returns null otherwise and the
		// listener call would throw.
		final PreferenceScreen sw = (PreferenceScreen) getPreferenceScreen().findPreference("SETUP_WIZZARD");
		sw.setOnPreferenceClickListener(new SetupWizardClickListener(this));

		final PreferenceScreen wnd = (PreferenceScreen) getPreferenceScreen().findPreference("WHATS_NEW_DIALOG");
		wnd.setOnPreferenceClickListener(new WhatsNewClickListener(this, this));

		getPreferenceScreen().findPreference("RATE_THIS_APP").setOnPreferenceClickListener(new RateAppClickListener(this));
		getPreferenceScreen().findPreference("TRANSLATORS_WANTED").setOnPreferenceClickListener(new TranslatorsClickListener(this));
		getPreferenceScreen().findPreference("TESTER_WANTED").setOnPreferenceClickListener(new TesterClickListener(this));
		
		if (getIntent().hasExtra("preference")) {
			// The int extra is taken as a PreferenceTarget ordinal, so it must be a valid index
			// into values(); the -1 default would not be.
			final PreferenceTarget extra = PreferenceTarget.values()[getIntent().getExtras().getInt("preference", -1)];
			// Without the plus resource set, the index is shifted down by two, e.g. ordinal 5
			// scrolls to position 3 instead of 5.
			final int scrollToId = Monitor.getSettings().isPlus() ? extra.ordinal() : extra.ordinal() - 2;

			switch (extra) {
			case LOC_HOME:
				SetLocationHomeDialog pref = (SetLocationHomeDialog) getPreferenceScreen().findPreference("SET_LOCATION_HOME");
				pref.openDialog();
				break;
			case LOC_WORK:
				SetLocationWorkDialog prefw = (SetLocationWorkDialog) getPreferenceScreen().findPreference("SET_LOCATION_WORK");
				prefw.openDialog();
				break;
			default:
				break;
			}

			// Posted so the scroll runs after the list has been laid out with the inflated
			// preferences.
			listView.post(new ScrollToPreference(this, scrollToId));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Unregistering twice is harmless, and covers destruction that is not preceded by a pause.
		sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Paired with the registration in onResume, so changes are only handled while the screen
		// is in the foreground.
		sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		monitor = DeviceLocationView.getInstance(this);
		monitor.start();

		sharedPrefs.registerOnSharedPreferenceChangeListener(this);

		// Values may have changed while paused, so summaries are rebuilt on every return.
		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
			updateSummaries(getPreferenceScreen().getPreference(i));
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
			updateSummaries(getPreferenceScreen().getPreference(i));
		}

		// Enabling pushes two updates, with arguments 0 then 1, while disabling cancels the
		// notification outright.
		if (key.equals("KEY_SPEED_NOTIFICATION")) {
			boolean isOn = LocalPrefs.isSpeedNotificationEnabled();
			final NotificationController controller = NotificationController.getInstance(this);
			if (isOn) {
				controller.update(null, 0);
				controller.update(null, 1);
			} else {
				controller.cancel();
			}
		}

		// Entering a configured takt pair acts as a toggle; e.g. if the engineering pair is {a,
		// b}, setting first=a and next=b switches the mode.
		if (key.equals("KEY_TAKT_FIRST") || key.equals("KEY_TAKT_NEXT")) {
			int newTaktFirst = LocalPrefs.getTaktFirst();
			int newTaktNext = LocalPrefs.getTaktNext();

			MonitoringSettings sett = Monitor.getSettings();

			if (sett != null) {
				int[] engiTakt = sett.getEngineeringTakts();
				int[] friendlyTakt = sett.getFriendlyTakts();

				// Both arrays are read at indexes 0 and 1, so each must hold at least two values.
				if (newTaktFirst == engiTakt[0] && newTaktNext == engiTakt[1]) {
					// Engineering mode is switched on only when allowed and currently 0; every
					// other case, including a disallowed build, switches it off.
					if (sett.canEnableEngineeringMode() && LocalPrefs.getEngineeringValue() == 0) {
						showStateToast("Engineeringmode", 0);
						LocalPrefs.setEngineeringMode(1);
					} else {
						showStateToast("Engineeringmode", 1);
						LocalPrefs.setEngineeringMode(0);
					}
				} else if (newTaktFirst == friendlyTakt[0] && newTaktNext == friendlyTakt[1]) {
					// Friendly-user mode has no permission check and simply flips between 0 and 1.
					if (LocalPrefs.getFriendlyUserValue() == 0) {
						showStateToast("Friendly user mode", 0);
						LocalPrefs.setFriendlyUserMode(1);
					} else {
						showStateToast("Friendly user mode", 1);
						LocalPrefs.setFriendlyUserMode(0);
					}
				}
			}
		}

		if (settingsHelper != null) {
			settingsHelper.onPreferenceChanged(key, monitor);
		}
	}
}
