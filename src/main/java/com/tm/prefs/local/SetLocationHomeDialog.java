/*
 * Manages a home Wi-Fi network for location-based traffic through the LocTrafficMediator, in three
 * states: Wi-Fi off, Wi-Fi on with no home set, and a home set. setDialogState derives the state
 * from the mediator and the Wi-Fi manager, setLayoutResource picks the matching layout, and
 * onBindDialogView fills texts and wires buttons for that state. Buttons change the mediator and
 * LocalPreferences, then updateDialog recomputes state and layout, which take effect the next time
 * the dialog view is created.
 */
package com.tm.prefs.local;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tm.location.LocTrafficMediator;
import com.tm.monitoring.TMCoreMediator;
import com.tm.util.ToolsApi;
import com.tm.view.R;

public class SetLocationHomeDialog extends DialogPreference {
    /**
     * These codes are also stored through LocalPreferences.updateLocationTrafficStateHome, so
     * their numbers are shared with that stored value.
     */
    static final int WIFI_DISABLED = 0;
    static final int WIFI_NOT_CONFIGURED = 1;
    static final int WIFI_CONFIGURED = 2;

    private LocTrafficMediator mLocTraffic;
    /**
     * Stays 0, which is WIFI_DISABLED, when no mediator exists at construction.
     */
    private int mCurrentState;
    /**
     * The bound view, kept so updateTextWifiConfigured can redraw texts after a button press; it
     * is null until onBindDialogView runs.
     */
    View mView;
    Context ctx;

    public SetLocationHomeDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctx = context;

        mLocTraffic = TMCoreMediator.getInstance().getLocTrafficMediator();
        // Without a mediator no state or layout is chosen here, and the state keeps its default of
        // WIFI_DISABLED.
        if (mLocTraffic != null) {
            setDialogState();
            setLayoutResource();
        }
    }

    private void setDialogState() {
        final WifiManager wifiManager = ToolsApi.getWifimanager();
        // A stored home takes priority over the Wi-Fi radio, so a home set while Wi-Fi is off
        // still gives WIFI_CONFIGURED.
        if (mLocTraffic.isHOME()) {
            setCurrentState(WIFI_CONFIGURED);
        } else {
            //check if Wifi is enabled
            if (wifiManager.isWifiEnabled()) {
                setCurrentState(WIFI_NOT_CONFIGURED);
            } else {
                setCurrentState(WIFI_DISABLED);
            }
        }
    }

    private void setLayoutResource() {
        final int state = getCurrentState();
        switch (state) {
            case WIFI_DISABLED:
                setDialogLayoutResource(R.layout.dialog_settings_traffic_location_enable_network);
                break;
            case WIFI_NOT_CONFIGURED:
                setDialogLayoutResource(R.layout.dialog_settings_traffic_location_set_network);
                break;
            case WIFI_CONFIGURED:
                setDialogLayoutResource(R.layout.dialog_settings_traffic_location_view_network);
                break;
            default:
                // Unknown states fall back to the enable-network layout, matching the fallback in
                // setButtons.
                setDialogLayoutResource(R.layout.dialog_settings_traffic_location_enable_network);
                break;
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        builder.setTitle("");
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
        super.onPrepareDialogBuilder(builder);
    }

    @Override
    public void onBindDialogView(View view) {
        setCurrentView(view);
        setButtons(view);
        super.onBindDialogView(view);
    }

    private void setButtons(View view) {
        final int state = getCurrentState();
        switch (state) {
            case WIFI_DISABLED:
                setButtonsWifiDisabled(view);
                break;
            case WIFI_NOT_CONFIGURED:
                // Only the two Wi-Fi-on states set texts; the disabled layout is shown as
                // inflated.
                setTextWifiNotConfigured(view);
                setButtonsWifinotConfigured(view);
                break;
            case WIFI_CONFIGURED:
                setTextWifiConfigured(view);
                setButtonsWifiConfigured(view);
                break;
            default:
                setButtonsWifiDisabled(view);
                break;
        }
    }

    private void setButtonsWifiDisabled(View view) {
        Button okBtn = (Button) view.findViewById(R.id.info_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recomputes the state before closing, so if Wi-Fi was turned on meanwhile the
                // next opening shows the set-network layout.
                updateDialog();
                getDialog().dismiss();
            }
        });
    }

    private void setTextWifiNotConfigured(View view) {
        TextView tv = (TextView) view.findViewById(R.id.text2);
        // Index 1 of evnedex_loc_traffic is the same entry used in the title built by
        // setTextWifiConfigured.
        tv.setText(ctx.getResources().getStringArray(R.array.evnedex_loc_traffic)[1]);
    }

    private void setButtonsWifinotConfigured(View view) {
        Button okBtn = (Button) view.findViewById(R.id.info_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the connected network as home, refreshes the mediator and, once a home is
                // set, saves the configured state. The dialog state and layout are then recomputed before
                // closing, so the next opening shows the configured view.
                setHome();
                mLocTraffic.update();
                if (mLocTraffic.isHOME())
                    LocalPreferences.updateLocationTrafficStateHome(WIFI_CONFIGURED);
                updateDialog();
                getDialog().dismiss();
            }
        });

        Button cancelBtn = (Button) view.findViewById(R.id.info_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
    }

    private void setTextWifiConfigured(View view) {
        TextView tv = (TextView) view.findViewById(R.id.title);
        // Builds the title as "<location label>: <second entry of evnedex_loc_traffic>".
        tv.setText(ctx.getString(R.string.evnedex_device_tabicon_location) + ": " + ctx.getResources().getStringArray(R.array.evnedex_loc_traffic)[1]);
        TextView tv1 = (TextView) view.findViewById(R.id.text2);
        // Shows the home name from the mediator, and below it the serving cell count converted to
        // text.
        tv1.setText(mLocTraffic.getHOME());
        TextView tv2 = (TextView) view.findViewById(R.id.text4);
        tv2.setText(Integer.valueOf(mLocTraffic.getHOME_ServingCells()).toString());
    }

    public void updateTextWifiConfigured() {
        mLocTraffic.update();
        // Needs the view saved in onBindDialogView; the mediator is refreshed first so the texts
        // show its latest data.
        setTextWifiConfigured(getCurrentView());
    }

    public void updateDialog() {
        mLocTraffic.update();
        setDialogState();
        // Only the layout resource id changes; a dialog already on screen keeps its current layout
        // until it is created again.
        setLayoutResource();
    }

    private void setButtonsWifiConfigured(View view) {
        Button clearCounters = (Button) view.findViewById(R.id.clear_counters);
        clearCounters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the home and stores NOT_CONFIGURED, then redraws the texts and recomputes
                // the state while the dialog stays open; the next opening shows the layout for the
                // recomputed state, set-network with Wi-Fi on or enable-network with it off.
                mLocTraffic.clearHOME();
                LocalPreferences.updateLocationTrafficStateHome(WIFI_NOT_CONFIGURED);
                updateTextWifiConfigured();
                updateDialog();
            }
        });
        Button clearServingCells = (Button) view.findViewById(R.id.clear_serving_cells);
        clearServingCells.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refreshes the mediator, redraws the configured texts and recomputes the state,
                // leaving the dialog open.
                updateTextWifiConfigured();
                updateDialog();
            }
        });
    }

    void setHome() {
        // Gets the Wi-Fi service from the stored context rather than ToolsApi; the connected BSSID
        // and SSID become the home, and nothing is stored when no connection info comes back.
        final WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInf = wifiManager.getConnectionInfo();
        if (wifiInf != null) {
            mLocTraffic.setHOME(wifiInf.getBSSID(), wifiInf.getSSID());
        }
    }

    private void setCurrentState(int state) {
        mCurrentState = state;
    }

    private int getCurrentState() {
        return mCurrentState;
    }

    private void setCurrentView(View view) {
        mView = view;
    }

    private View getCurrentView() {
        return mView;
    }
}
