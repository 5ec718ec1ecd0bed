/*
 * Settings entry for the work location whose dialog offers to reset a saved location, to save the
 * current Wi-Fi, or asks the user to connect to Wi-Fi. The state is computed on construction when
 * a MonitoringManager instance exists and again after every close. Unlike the home entry, the
 * connected state only needs Wi-Fi enabled, and the Prefs state after saving is written inside
 * saveCurrentWifi, only when a BSSID is available.
 */
package com.tm.view.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import butterknife.ButterKnife;

import com.evnedex.tmplus.R;
import com.tm.limit.Limit;
import com.tm.storage.prefs.Prefs;
import com.tm.monitoring.MonitoringManager;
import com.tm.wifi.WifiUtils;
import com.tm.view.LabelTextView;

/**
 * A Dialog that displays wether or not the work location is configured
 * and save the current location as work if not.
 *
 */
public class SetLocationWorkDialog extends DialogPreference {

    /**
     * These values double as the work location state written to Prefs.
     */
    private static final int NO_WIFI = 0;

    private static final int WIFI_CONNECTED = 1;

    private static final int LOCATION_CONFIGURED = 2;

    private MonitoringManager monitor;

    /**
     * Defaults to 0 (NO_WIFI) when no monitor was found.
     */
    private int state;

    @Override
    public CharSequence getSummary() {
        return getLocationSummary();
    }

    public SetLocationWorkDialog(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initMonitor();
    }

    public SetLocationWorkDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMonitor();
    }

    private void initMonitor() {
        monitor = MonitoringManager.getInstance();
        // Without a monitor the state is not computed, because updateState dereferences it.
        if (monitor == null) {
            return;
        }

        updateState();
    }

    /**
     * Opens the dialog, as a tap on the entry does.
     */
    public void openDialog() {
        showDialog(null);
    }

    public String getLocationSummary() {
        if (state == LOCATION_CONFIGURED) {
            if (monitor != null) {
                return monitor.getLocationInfo(Limit.Location2.WORK).wifiName;
            } else {
                return "error";
            }
        } else {
            return getContext().getResources().getString(R.string.preferences_location_not_configured);
        }
    }

    private void updateState() {
        WifiManager wifiMgr = WifiUtils.getWifiManager();

        // A saved work location is checked first, so it wins even when Wi-Fi is off.
        if (monitor.isLocationConfigured(Limit.Location2.WORK)) {
            state = LOCATION_CONFIGURED;
        } else if (wifiMgr != null && wifiMgr.isWifiEnabled()) {
            state = WIFI_CONNECTED;
        } else {
            state = NO_WIFI;
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        // Passing this as the button listener lets DialogPreference turn the pressed button into
        // positiveResult.
        switch (state) {
            case LOCATION_CONFIGURED:
                builder.setPositiveButton(R.string.preferences_location_reset, this);
                View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_settings_location_configured, null);
                bindLocationInfo(v);
                builder.setView(v);
                break;

            case WIFI_CONNECTED:
                builder.setPositiveButton(android.R.string.ok, this);
                builder.setNegativeButton(android.R.string.cancel, this);
                builder.setMessage(R.string.preferences_location_set_current_work);
                break;

            case NO_WIFI:
                builder.setPositiveButton(android.R.string.ok, this);
                // Only OK is shown here, and OK in this state changes nothing on close.
                builder.setNegativeButton(null, null);
                builder.setMessage(R.string.preferences_location_wifi_connect);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);

        // Fills the same fields when the preference supplies its own dialog view, not only the one
        // built in onPrepareDialogBuilder.
        if (state == LOCATION_CONFIGURED) {
            bindLocationInfo(v);
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            switch (state) {
                case WIFI_CONNECTED:
                    // Prefs are updated inside saveCurrentWifi, and only if a location was
                    // actually saved.
                    saveCurrentWifi();
                    break;

                case LOCATION_CONFIGURED:
                    monitor.clearLocation(Limit.Location2.WORK);
                    Prefs.setWorkLocationState(WIFI_CONNECTED);
                    break;

                default:
                    break;
            }
        }

        // The state is recomputed from the monitor rather than taken from the branch above, and
        // the summary follows from it.
        refreshState();
        setSummary(getLocationSummary());
    }


    private void bindLocationInfo(View v) {
        // Needs a monitor; this runs only in LOCATION_CONFIGURED, which itself can only be reached
        // with one.
        MonitoringManager.LocationInfo info = monitor.getLocationInfo(Limit.Location2.WORK);

        LabelTextView tv = ButterKnife.findById(v, R.id.ltv_wifi_name);
        tv.setText(info.wifiName);

        tv = ButterKnife.findById(v, R.id.ltv_num_cells);
        // Concatenation turns the cell count into a String for display.
        tv.setText(info.numCells + "");
    }

    private void saveCurrentWifi() {
        WifiManager wifiMgr = WifiUtils.getWifiManager();

        WifiInfo currWifi = null;
        if (wifiMgr != null) {
            currWifi = wifiMgr.getConnectionInfo();
        }

        // A null BSSID means the device is not associated with a network, so neither the location
        // nor the Prefs state is written.
        if (currWifi != null && currWifi.getBSSID() != null) {
            monitor.saveLocation(Limit.Location2.WORK, currWifi);
            Prefs.setWorkLocationState(LOCATION_CONFIGURED);
        }
    }

    private void refreshState() {
        // The guard is needed because updateState dereferences the monitor.
        if (monitor != null) {
            updateState();
        }
    }
}
