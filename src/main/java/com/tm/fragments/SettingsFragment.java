/*
 * Builds the settings screen from four preference XML files stored in a private preferences file,
 * then attaches change listeners that apply choices directly: app and widget theme modes go to
 * ThemeManager, the background-speed switch registers or removes the notification helper as a
 * sample listener, and the export and delete lists call CsvExporter or the stores. onCreate must
 * load every XML file before bindPreferenceListeners runs, because binding looks each preference
 * up by key. The about entry counts taps and opens a code dialog; an accepted code toggles debug
 * mode and restarts the settings activity.
 */
package com.tm.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.evnedex.tmplus.R;
import com.tm.PreferenceStore;
import com.tm.activities.SettingsActivity;
import com.tm.monitoring.CoreMediator;
import com.tm.sampling.SampleListener;
import com.tm.speedtest2.results.SpeedTestResultStore;
import com.tm.util.DataStore;
import com.tm.util.ThemeManager;
import com.tm.util.notification.NotificationHelper;
import com.tm.util.settings.CsvExporter;
import com.tm.widget.WidgetUpdateBroadcaster;

import java.util.HashSet;

public class SettingsFragment extends PreferenceFragment implements Titled {
    /**
     * Switching the app theme restarts SettingsActivity on a cleared task, so the screen is
     * rebuilt with the new mode. It returns false so the framework does not store the value;
     * ThemeManager holds it instead.
     */
    private final OnPreferenceChangeListener themeListener = new OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(final Preference preference, final Object newValue) {
            if (newValue instanceof String) {
                // The list stores modes as strings, e.g. "1" becomes 1, and validateMode is
                // applied before the value is set.
                final int preferenceValue = Integer.valueOf((String) newValue);
                if (preferenceValue != ThemeManager.getInstance().getThemeMode()) {
                    ThemeManager.getInstance().setThemeMode(ThemeManager.validateMode(preferenceValue));
                    final Intent intent = new Intent(getActivity(), SettingsActivity.class);
                    intent.addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    getActivity().startActivity(intent);
                }
            }
            return false;
        }
    };

    /**
     * Returns true only when the mode actually changed, so only then is the new value stored. It
     * also asks WidgetUpdateBroadcaster to refresh all widgets so they redraw in the new mode.
     */
    private final OnPreferenceChangeListener widgetThemeListener = new OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(final Preference preference, final Object newValue) {
            if (newValue instanceof String) {
                final int mode = Integer.valueOf((String) newValue);
                if (mode != ThemeManager.getInstance().getScaleMode()) {
                    ThemeManager.getInstance().setScaleMode(ThemeManager.validateMode(mode));
                    WidgetUpdateBroadcaster.getInstance(getActivity().getApplicationContext()).sendAllUpdates();
                    return true;
                }
            }
            return false;
        }
    };
    /**
     * The preference yields a Boolean. On true the shared NotificationHelper instance joins the
     * task queue's listeners; on false it is removed and its speed notification is cancelled.
     * Returning true lets the new state be stored.
     */
    private final OnPreferenceChangeListener backgroundSpeedListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(final Preference preference, final Object newValue) {
            if ((boolean) newValue) {
                CoreMediator.getTaskQueue().addListener((SampleListener) NotificationHelper.getInstance(getActivity().getApplicationContext()));
            } else {
                final NotificationHelper notificationHelper = NotificationHelper.getInstance(getActivity().getApplicationContext());
                CoreMediator.getTaskQueue().removeListener(notificationHelper);
                notificationHelper.cancelSpeedNotification();
            }
            return true;
        }
    };
    /**
     * Works as a one-shot action: codes "0" to "3" pick speed tests, traffic, voice or SMS for CSV
     * export, and any other number is ignored. Returning false leaves the stored value as it was.
     */
    private final OnPreferenceChangeListener exportListener = new OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(final Preference preference, final Object newValue) {
            final CsvExporter exporter = new CsvExporter(getActivity());
            if (newValue instanceof String) {
                switch (Integer.valueOf((String) newValue)) {
                case 0:
                    exporter.exportSpeedTests();
                    break;
                case 1:
                    exporter.exportTraffic();
                    break;
                case 2:
                    exporter.exportVoice();
                    break;
                case 3:
                    exporter.exportSms();
                    break;
                default:
                    break;
                }
            }
            return false;
        }
    };

    /**
     * The multi-select list delivers a set of string codes, and each code is handled once per
     * change. For example, {"1","3"} deletes traffic and SMS totals. Code "0" is also checked
     * inside the mediator null check, so with no CoreMediator instance nothing is deleted.
     */
    private final OnPreferenceChangeListener deleteListener = new OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(final Preference preference, final Object newValue) {
            if (newValue instanceof HashSet<?>) {
                final HashSet<?> delete = (HashSet<?>) newValue;
                final CoreMediator mediator = CoreMediator.getInstance();
                if (mediator != null) {
                    final DataStore mc = mediator.getDataStore();
                    for (final Object s : delete) {
                        if (s instanceof String) {
                            switch (Integer.valueOf((String) s)) {
                            case 0:
                                SpeedTestResultStore.deleteAll();
                                break;
                            case 1:
                                mc.deleteTotalTraffic();
                                break;
                            case 2:
                                mc.deleteTotalCalls();
                                break;
                            case 3:
                                mc.deleteTotalSms();
                                break;
                            default:
                                break;
                            }
                        }
                    }
                }
            }
            return false;
        }
    };

    private final OnPreferenceClickListener aboutClickListener = new OnPreferenceClickListener() {
        // The counter belongs to this listener instance, so taps add up for as long as the
        // fragment lives and start again from zero when it is recreated.
        int clickCount = 0;

        @Override
        public boolean onPreferenceClick(final Preference preference) {
            clickCount++;
            // every fifth click opens the debug code dialog
            if (clickCount % 5 == 0) {
                final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_elem_debug, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Debug settings")
                        .setMessage("Enter debug code here:")
                        .setView(dialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // The code is read from the inflated dialog view only when OK is
                                // pressed; Cancel discards it.
                                final EditText editText = ButterKnife.findById(dialogView, R.id.et_debug_code);
                                handleDebugCode(editText.getText().toString());
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null);
                builder.show();
            }
            return true;
        }
    };

    /**
     * The preferences file name and mode must be set before any XML is added, so the preferences
     * read and write that file.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName("tm_view_prefs");
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
        addPreferencesFromResource(R.xml.settings_plan);
        addPreferencesFromResource(R.xml.settings_location);
        addPreferencesFromResource(R.xml.settings_general);
        addPreferencesFromResource(R.xml.settings_others);
        loadPreferences();
        // This runs after all four XML files are loaded, because findPreference returns null for
        // keys that are not loaded yet.
        bindPreferenceListeners();
        setupAboutPreference();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View fragmentView = super.onCreateView(inflater, container, savedInstanceState);
        final TypedValue typedValue = new TypedValue();
        // The window background attribute is resolved with references followed. Only a plain
        // colour value is applied; a drawable background leaves the list view unchanged.
        getActivity().getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);
        if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            final int color = typedValue.data;
            if (fragmentView != null) {
                fragmentView.setBackgroundColor(color);
            }
        }
        return fragmentView;
    }

    /**
     * Each key must exist in one of the loaded XML files. Otherwise findPreference returns null
     * and the call that follows throws.
     */
    private void bindPreferenceListeners() {
        findPreference(getString(R.string.settings_app_theme)).setOnPreferenceChangeListener(themeListener);
        findPreference(getString(R.string.settings_widget_theme)).setOnPreferenceChangeListener(widgetThemeListener);
        findPreference(getString(R.string.settings_background_speed)).setOnPreferenceChangeListener(backgroundSpeedListener);
        findPreference(getString(R.string.settings_export)).setOnPreferenceChangeListener(exportListener);
        findPreference(getString(R.string.settings_delete)).setOnPreferenceChangeListener(deleteListener);
    }

    private void loadPreferences() {

    }

    private void setupAboutPreference() {
        // The summary string resource receives two arguments: a fixed version string and a number
        // converted with Integer.toString.
        findPreference(getString(R.string.settings_about))
                .setSummary(String.format(getString(R.string.settings_about_summary), "8.6.0", Integer.toString(782)));
        findPreference(getString(R.string.settings_about)).setOnPreferenceClickListener(aboutClickListener);
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_activity_settings);
    }

    /**
     * Input that is not an integer, such as "abc" or an empty field, leaves code at 0 and shows
     * "invalid". Only the one accepted value flips the stored debug flag, shows its new state and
     * restarts SettingsActivity on a cleared task so the change takes effect.
     */
    protected void handleDebugCode(final String enteredDebugCode) {
        int code = 0;
        try {
            code = Integer.valueOf(enteredDebugCode);
        } catch (NumberFormatException nfe) {
            // Ignore
        }
        if (code == 8080) {
            final boolean state = !PreferenceStore.getDebugMode();
            PreferenceStore.setDebugMode(state);
            Toast.makeText(getActivity(), "debug mode " + (state ? "enabled" : "disabled"), Toast.LENGTH_SHORT).show();
            final Intent intent = new Intent(getActivity(), SettingsActivity.class);
            intent.addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            getActivity().startActivity(intent);
        } else {
            Toast.makeText(getActivity(), "invalid", Toast.LENGTH_SHORT).show();
        }
    }
}
