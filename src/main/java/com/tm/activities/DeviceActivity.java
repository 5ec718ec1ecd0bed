/*
 * Shows a live device status screen with mobile cell and operator details, location, Wi-Fi
 * connection and channel charts, battery readings and a battery rundown chart. Each onResume fills
 * the views from CoreMediator and MonitoringManager snapshots, registers a sticky battery
 * broadcast receiver, starts the Wi-Fi channel scans and subscribes this activity to signal and
 * Wi-Fi callbacks; onPause undoes each of these steps. Signal callbacks then push new samples into
 * the charts and re-read the cell details. Each battery broadcast starts a handler loop that
 * re-reads the instantaneous battery current every two seconds until the activity pauses.
 */
package com.tm.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.telephony.ServiceState;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evnedex.tmplus.R;
import com.tm.adapter.SignalHistoryChart;
import com.tm.cell.identity.CdmaCellIdentity;
import com.tm.cell.identity.CellIdentity;
import com.tm.cell.identity.GsmCellIdentity;
import com.tm.cell.identity.LteCellIdentity;
import com.tm.cell.identity.WcdmaCellIdentity;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.MonitoringManager;
import com.tm.monitoring.battery.BatteryTraceEntry;
import com.tm.network.NetworkTypes;
import com.tm.signal.SignalStrengthMeter;
import com.tm.signal.WifiSignalStrengthMeter;
import com.tm.util.BandResolver;
import com.tm.util.BatteryTextResolver;
import com.tm.util.DeviceInfo;
import com.tm.util.LocationFormat;
import com.tm.util.Logger;
import com.tm.util.TimeFormat;
import com.tm.util.TrafficFormat;
import com.tm.view.BatteryRundownChartView;
import com.tm.view.LabelTextView;
import com.tm.view.MobileSignalStrengthView;
import com.tm.view.WifiChannelChartView;
import com.tm.view.WifiSignalStrengthView;
import com.ixvoza.netperform.data.BatteryRequestListener;
import com.ixvoza.netperform.data.BatteryUsageInfo;
import com.ixvoza.netperform.data.DataRequest;
import com.ixvoza.netperform.data.NetPerformData;

import java.util.Date;
import java.util.List;
import java.util.TreeMap;

/**
 * Acts as both the mobile signal callback and the Wi-Fi listener for MonitoringManager, so the
 * callback methods at the end of the class run only between the register calls in onResume and the
 * unregister calls in onPause.
 */
public class DeviceActivity extends TMActivity implements SignalStrengthMeter.SignalCallback, WifiSignalStrengthMeter.WifiSignalListener {

    @BindView(R.id.operator)
    LabelTextView operator;

    @BindView(R.id.operatorNumeric)
    LabelTextView operatorNumeric;

    @BindView(R.id.roaming)
    LabelTextView roaming;

    @BindView(R.id.operatorSelection)
    LabelTextView operatorSelection;

    @BindView(R.id.device_frequency)
    LabelTextView ltvFrequency;

    @BindView(R.id.cid)
    LabelTextView cid;

    @BindView(R.id.lac)
    LabelTextView lac;

    @BindView(R.id.cidExtended)
    LabelTextView cidExtended;

    @BindView(R.id.eNodeB)
    LabelTextView eNodeB;

    @BindView(R.id.eci)
    LabelTextView eci;

    @BindView(R.id.eciHex)
    LabelTextView eciHex;

    @BindView(R.id.cidLte)
    LabelTextView cidLte;

    @BindView(R.id.cdmaBaseStation)
    LabelTextView cdmaBaseStation;

    @BindView(R.id.cdmaNetworkId)
    LabelTextView cdmaNetworkId;

    @BindView(R.id.cdmaSystemId)
    LabelTextView cdmaSystemId;

    @BindView(R.id.batteryVoltage)
    LabelTextView batteryVoltage;

    @BindView(R.id.batteryHealth)
    LabelTextView batteryHealth;

    @BindView(R.id.batteryTemperature)
    LabelTextView batteryTemperature;

    @BindView(R.id.batteryLevel)
    LabelTextView batteryLevel;

    @BindView(R.id.batteryTechnology)
    LabelTextView batteryTechnology;

    @BindView(R.id.batteryStatus)
    LabelTextView batteryStatus;

    @BindView(R.id.batteryPlugged)
    LabelTextView batteryPlugged;

    @BindView(R.id.batteryCurrent)
    LabelTextView batteryCurrent;

    @BindView(R.id.batteryRundown)
    BatteryRundownChartView batteryRundown;

    @BindView(R.id.latestWifiSignalStrength)
    LabelTextView latestWifiSignalStrength;

    @BindView(R.id.minMaxWifiSignalStrength)
    LabelTextView minMaxWifiSignalStrength;

    @BindView(R.id.latestMobileSignalStrength)
    LabelTextView latestMobileSignalStrength;

    @BindView(R.id.minMaxMobileSignalStrength)
    LabelTextView minMaxMobileSignalStrength;

    @BindView(R.id.locationDate)
    LabelTextView locationDate;

    @BindView(R.id.locationAccuracy)
    LabelTextView locationAccuracy;

    @BindView(R.id.locationLatitude)
    LabelTextView locationLatitude;

    @BindView(R.id.locationLongitude)
    LabelTextView locationLongitude;

    @BindView(R.id.locationSatellites)
    LabelTextView locationSatellites;

    @BindView(R.id.signalStrengthBarChart)
    MobileSignalStrengthView mobileSignalStrengthView;

    @BindView(R.id.signalStrengthWifiBarChart)
    WifiSignalStrengthView wifiSignalStrengthView;

    @BindView(R.id.wifiBssid)
    LabelTextView wifiBssid;

    @BindView(R.id.wifiSsid)
    LabelTextView wifiSsid;

    @BindView(R.id.wifiIP)
    LabelTextView wifiIP;

    @BindView(R.id.wifiMac)
    LabelTextView wifiMac;

    @BindView(R.id.wifiChannel24)
    WifiChannelChartView wifiChannel24;

    @BindView(R.id.wifiChannel5)
    WifiChannelChartView wifiChannel5;

    @BindView(R.id.mobileChartHeader)
    TextView mobileChartHeader;

    /**
     * Handle of the pending battery usage request started in onResume, kept so onPause can cancel
     * it.
     */
    private DataRequest batteryRequest;

    /**
     * Handler that drives the battery current refresh loop; it is replaced on every battery
     * broadcast, and its pending messages are removed before it is replaced and in onPause.
     */
    private Handler refreshHandler;

    /**
     * Message code that marks refresh messages, used both to dispatch in the handler callback and
     * to remove pending refreshes.
     */
    private final int refreshWhat = 1337;

    /**
     * Set in onCreate; updateBatteryInfo returns early while it is null.
     */
    private MonitoringManager monitor;

    /**
     * Turns raw battery health, status and plug codes into display text, created once in onCreate.
     */
    private BatteryTextResolver formatter;


    /**
     * Non-static inner receiver so it can call updateBatteryInfo on the enclosing activity; the
     * broadcast's own extras are ignored and the values come from the monitor instead.
     */
    class BatteryChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateBatteryInfo();
        }
    }

    /**
     * Registered in onResume for ACTION_BATTERY_CHANGED; because that broadcast is sticky,
     * registration delivers the current intent at once, so battery fields fill right after resume.
     */
    private BatteryChangeReceiver batteryReceiver = new BatteryChangeReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);
        // Binding must happen before the listener setup below, because both setup methods return
        // early when their chart views are still null.
        ButterKnife.bind(this);
        
        setupMobileSignalListener();
        setupWifiSignalListener();

        monitor = MonitoringManager.getInstance();
        formatter = new BatteryTextResolver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Order matters less than coverage: each update below reads a snapshot, so fields show
        // current values even before any callback arrives.
        showFinished();
        updateMobileNetworkInfo();
        requestBatteryUsage2();

        if (batteryReceiver != null) {
            registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
        updateWifiInfo();

        if (wifiChannel24 != null) {
            // Scans are restarted on each resume because onPause stops both charts.
            wifiChannel24.restartScan();
        }
        if (wifiChannel5 != null) {
            wifiChannel5.restartScan();
        }
        
        if (monitor != null) {
            monitor.registerSignalCallback(this);
            monitor.registerWifiListener(this);
        }
        
    }

    @Override
    protected void onPause() {
        if (batteryReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException when the receiver is not
                // registered; that case is only logged so the rest of onPause still runs.
                unregisterReceiver(batteryReceiver);
            } catch (IllegalArgumentException ex) {
                Logger.error(logTag, ex.getMessage());
            }
        }
        if (refreshHandler != null) {
            // Removing pending refresh messages ends the two-second battery current loop while the
            // activity is paused.
            refreshHandler.removeMessages(refreshWhat);
        }
        if (wifiChannel24 != null) {
            wifiChannel24.stopScan();
        }
        if (wifiChannel5 != null) {
            wifiChannel5.stopScan();
        }
        if (monitor != null) {
            monitor.unregisterSignalCallback();
            monitor.unregisterWifiListener();
        }
        if (batteryRequest != null) {
            batteryRequest.cancelRequest();
        }
        super.onPause();
    }

    @Override
    public SectionHost.Section getSection() {
        return SectionHost.Section.DEVICE;
    }

    /**
     * Blanks every technology-specific field so that, for example, eNodeB values from an LTE cell
     * do not linger after a switch to GSM; roaming and operator selection are not cleared and keep
     * their last values when no service state is available.
     */
    private void clearCellInfo() {
        operator.setText("");
        operatorNumeric.setText("");

        ltvFrequency.setText("");

        cid.setText("");
        cidExtended.setText("");
        lac.setText("");

        eci.setText("");
        eciHex.setText("");
        eNodeB.setText("");
        cidLte.setText("");

        cdmaSystemId.setText("");
        cdmaNetworkId.setText("");
        cdmaBaseStation.setText("");
    }
    
    /**
     * Rebuilds the cell section from scratch: clears the fields, sets the chart header for the
     * current network type, fills operator data from the service state and then the fields for the
     * current cell.
     */
    void updateMobileNetworkInfo() {
        clearCellInfo();

        int type = NetworkTypes.getCurrentType();
        mobileChartHeader.setText(DeviceInfo.getSignalTitle(this, type));

        CoreMediator coreMediator = CoreMediator.getInstance();
        ServiceState serviceState = coreMediator.getServiceState();
        if (serviceState != null) {
            roaming.setText(serviceState.getRoaming() ? getString(R.string.device_mobile_network_yes) : getString(R.string.device_mobile_network_no));

            String operatorLong = serviceState.getOperatorAlphaLong();
            String numeric = serviceState.getOperatorNumeric();

            // Empty or null operator names and codes show as "-" instead of a blank field.
            operatorLong = TextUtils.isEmpty(operatorLong) ? "-" : operatorLong;
            numeric = TextUtils.isEmpty(numeric) ? "-" : numeric;

            operator.setText(operatorLong);
            operatorNumeric.setText(numeric);
            operatorSelection.setText(serviceState.getIsManualSelection() ? getString(R.string.device_mobile_network_manual) : getString(R.string.device_mobile_network_automatic));

        }

        CellIdentity cellIdentity = MonitoringManager.getCurrentCell();
        showCellInfo(cellIdentity);
    }

    /**
     * A null or unrecognized identity matches no branch, so all cell fields stay blank after
     * clearCellInfo.
     */
    private void showCellInfo(CellIdentity cellIdentity) {
        if (cellIdentity instanceof LteCellIdentity) {
            showLteCell((LteCellIdentity) cellIdentity);
        }
        if (cellIdentity instanceof GsmCellIdentity) {
            showGsmCell((GsmCellIdentity) cellIdentity);
        }
        if (cellIdentity instanceof CdmaCellIdentity) {
            showCdmaCell((CdmaCellIdentity) cellIdentity);
        }
        if (cellIdentity instanceof WcdmaCellIdentity) {
            showWcdmaCell((WcdmaCellIdentity) cellIdentity);
        }
    }

    /**
     * Picks the band lookup by technology: LTE uses the EARFCN, WCDMA the UARFCN, and GSM needs
     * the MCC alongside the ARFCN; CDMA and any other identity yield an empty string.
     */
    private static CharSequence describeFrequency(CellIdentity cellIdentity) {
        CharSequence result = "";
        if (cellIdentity instanceof LteCellIdentity) {
            result = BandResolver.getLteBandName(((LteCellIdentity) cellIdentity).getEarfcn());
        } else if (cellIdentity instanceof WcdmaCellIdentity) {
            result = BandResolver.getUmtsBandName(((WcdmaCellIdentity) cellIdentity).getUarfcn());
        } else if (cellIdentity instanceof GsmCellIdentity) {
            GsmCellIdentity gsmCellIdentity = (GsmCellIdentity) cellIdentity;
            result = BandResolver.getBandName(gsmCellIdentity.getArfcn(), gsmCellIdentity.getMcc());
        }
        return result;
    }

    private void showWcdmaCell(WcdmaCellIdentity cellIdentity) {
        // A negative RNC is skipped, leaving the field blank as cleared; WCDMA does not touch the
        // lac field, so it keeps whichever label GSM or LTE last set.
        if (cellIdentity.getRnc() >= 0) {
            cidExtended.setText(Integer.toString(cellIdentity.getRnc()));
        }
        ltvFrequency.setText(describeFrequency(cellIdentity));
    }

    private void showGsmCell(GsmCellIdentity cellIdentity) {
        // The shared lac view is relabelled per technology, because clearCellInfo resets only the
        // text and the label from the last LTE cell would otherwise remain.
        lac.setLabel(getString(R.string.device_mobile_network_lac));
        lac.setText(Integer.toString(cellIdentity.getLac()));
        cid.setText(Integer.toString(cellIdentity.getCid()));
        ltvFrequency.setText(describeFrequency(cellIdentity));
    }

    private void showLteCell(LteCellIdentity cellIdentity) {
        // LTE reuses the lac view to show the tracking area code under a TAC label.
        lac.setLabel(getResources().getString(R.string.device_mobile_network_tac));
        lac.setText(Integer.toString(cellIdentity.getTac()));
        cidLte.setText(Integer.toString(cellIdentity.getSectorId()));
        eci.setText(Integer.toString(cellIdentity.getCi()));
        eciHex.setText(cellIdentity.getCellIdHex());
        eNodeB.setText(Integer.toString(cellIdentity.getEnodebId()));
        ltvFrequency.setText(describeFrequency(cellIdentity));
    }

    private void showCdmaCell(CdmaCellIdentity cellIdentity) {
        cdmaBaseStation.setText(Integer.toString(cellIdentity.getBaseStationId()));
        cdmaNetworkId.setText(Integer.toString(cellIdentity.getNetworkId()));
        cdmaSystemId.setText(Integer.toString(cellIdentity.getSystemId()));
    }

    /**
     * Last known location read by showFinished, kept so the maps button can build its URI from the
     * same fix that is on screen.
     */
    private Location location;

    /**
     * When no location is known, the location views keep whatever they showed before.
     */
    private void showFinished() {
        int satelites;
        location = CoreMediator.getLastLocation();
        if (location != null) {
            locationDate.setText(TimeFormat.dateTimeFormat.format(new Date(location.getTime())));
            locationAccuracy.setText(LocationFormat.formatAccuracy(this, location.getAccuracy()));
            locationLatitude.setText(LocationFormat.formatCoordinate(location.getLatitude()));
            locationLongitude.setText(LocationFormat.formatCoordinate(location.getLongitude()));
            satelites = 0;
            if (location.getExtras() != null) {
                // Satellite count comes from the location extras under "satellites"; a missing key
                // or a count of 0 shows the empty placeholder.
                satelites = location.getExtras().getInt("satellites", 0);
            }
            if (satelites > 0) {
                locationSatellites.setText(Integer.toString(satelites));
            } else {
                locationSatellites.setText(getString(R.string.device_empty_value));
            }
        }
    }

    private void setupMobileSignalListener() {
        // Without a bound chart or decorator, no listener is attached and the latest and min/max
        // labels are never updated.
        if (mobileSignalStrengthView == null) return;
        if (mobileSignalStrengthView.getDecorator() == null) return;

        mobileSignalStrengthView.getDecorator().setListener(new SignalHistoryChart.ValueListener() {
            @Override
            public void onValuesChanged(int latest, int min, int max) {
            	// A latest value of 0 is skipped, so the labels keep the last real reading; the
            	// Wi-Fi listener below has no such check.
            	if (latest == 0) { return; }
                Context context = mobileSignalStrengthView.getContext();
                latestMobileSignalStrength.setText(DeviceInfo.formatSignalDbm(context, latest));
                minMaxMobileSignalStrength.setText(DeviceInfo.formatSignalRange(context, min, max));
            }
        });
    }
    
    private void updateWifiInfo() {
    	
        // The Wi-Fi service is taken from the application context rather than the activity.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        
        if (wifiInfo != null) {
            // Connection details are shown whenever connection info exists, but the signal chart
            // gets a sample only when DeviceInfo reports an actual Wi-Fi connection.
            showWifiInfo(wifiInfo);
            // connected to actual network?
            if (DeviceInfo.isWifiConnected()) {
                wifiSignalStrengthView.updateSignal(wifiInfo);
            }
        }

    }

    /**
     * The lint suppression covers reading the MAC address, which lint flags as a hardware
     * identifier.
     */
    @SuppressLint("HardwareIds")
    private void showWifiInfo(@NonNull WifiInfo wifiInfo) {
        // "<unknown ssid>" is the platform's value when the SSID is not available and is replaced
        // by the placeholder; any other SSID is shown as returned, including surrounding quotes.
        if (!"<unknown ssid>".equals(wifiInfo.getSSID())) {
            wifiSsid.setText(wifiInfo.getSSID());
        } else {
            wifiSsid.setText(getString(R.string.device_empty_value));
        }
        // A null BSSID means no associated access point and shows the placeholder.
        if (wifiInfo.getBSSID() != null) {
            wifiBssid.setText(wifiInfo.getBSSID());
        } else {
            wifiBssid.setText(getString(R.string.device_empty_value));
        }

        // The address is a packed int, and 0 means no address and shows the placeholder.
        if (wifiInfo.getIpAddress() != 0) {
            wifiIP.setText(DeviceInfo.formatIp(wifiInfo.getIpAddress()));
        } else {
            wifiIP.setText(getString(R.string.device_empty_value));
        }

        // The MAC address is set without a null check or placeholder.
        wifiMac.setText(wifiInfo.getMacAddress());
    }


    private void setupWifiSignalListener() {
        if (wifiSignalStrengthView == null) return;
        if (wifiSignalStrengthView.getDecorator() == null) return;

        wifiSignalStrengthView.getDecorator().setListener(new SignalHistoryChart.ValueListener() {
            @Override
            public void onValuesChanged(int latest, int min, int max) {
                Context context = wifiSignalStrengthView.getContext();
                latestWifiSignalStrength.setText(DeviceInfo.formatSignalDbm(context, latest));
                minMaxWifiSignalStrength.setText(DeviceInfo.formatSignalRange(context, min, max));
            }
        });
    }

    /**
     * Fills the battery fields from the monitor's latest entry and restarts the current refresh
     * loop; called from the battery receiver on each ACTION_BATTERY_CHANGED.
     */
    void updateBatteryInfo() {
        if (monitor == null) {
            return;
        }
        BatteryTraceEntry batteryEntry = monitor.getBatteryEntry();
        batteryLevel.setText(batteryEntry.getLevel() + "%");
        // Voltage is divided by 1000, e.g. 4150 becomes "4.15 V".
        batteryVoltage.setText(String.valueOf(batteryEntry.getVoltage() / 1000d) + " V");
        // Temperature is divided by 10, e.g. 287 becomes "28.7 °C".
        batteryTemperature.setText(String.valueOf(batteryEntry.getTemperature() / 10d) + " \u00B0C");
        batteryHealth.setText(formatter.getHealthText(batteryEntry.getHealth()));
        batteryTechnology.setText(batteryEntry.getTechnology());
        batteryStatus.setText(formatter.getStatusText(batteryEntry.getStatus()));
        batteryPlugged.setText(formatter.getPluggedText(batteryEntry.getPlugged()));

        // stop the refresh loop of the previous handler before starting a new one
        if (refreshHandler != null) {
            refreshHandler.removeMessages(refreshWhat);
        }
        // Created without a looper argument, so the handler uses the calling thread's looper; the
        // callback returns false, so the handler's own handleMessage also runs after it.
        refreshHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == refreshWhat) {
                    updateBatteryCurrent();
                }

                return false;
            }
        });
        // The first refresh is sent without delay so the current appears at once; later refreshes
        // are scheduled by updateBatteryCurrent itself.
        refreshHandler.sendEmptyMessage(refreshWhat);
    }

    private void updateBatteryCurrent() {
        // BATTERY_PROPERTY_CURRENT_NOW and getIntProperty exist only from Lollipop; on older
        // versions the text is set once and no further message is queued, so the loop ends after
        // one pass.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            BatteryManager mBatteryManager = (BatteryManager) CoreMediator.getContext().getSystemService(Context.BATTERY_SERVICE);
            int value = mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
            // The property is in microamperes, so dividing by 1e6 gives amperes, e.g. -450000
            // becomes -0.45 before rounding.
            double current = value / 1e6;
            batteryCurrent.setText(getString(R.string.device_battery_current_unit, "" + TrafficFormat.roundTwoDecimals(current)));
            // Re-queuing on the same handler keeps one refresh every 2000 ms until the messages
            // are removed.
            refreshHandler.sendEmptyMessageDelayed(refreshWhat, 2000);
        } else {
            batteryCurrent.setText(getString(R.string.device_battery_current_not_available));
        }
    }

    private void requestBatteryUsage2() {
        // The result reaches showBatteryUsage through the listener; the returned request is kept
        // so onPause can cancel it.
        batteryRequest = NetPerformData.getInstance().requestBatteryUsage(new BatteryRequestListener() {
            @Override
            public void onRequestFinished(@NonNull TreeMap<Long, BatteryUsageInfo> batteryUsageList) {
                showBatteryUsage(batteryUsageList);
            }
        }, 3);
    }

    private void showBatteryUsage(TreeMap<Long, BatteryUsageInfo> batteryUsageList) {
    	// A null or empty result leaves the chart with whatever data it already had.
    	if ((batteryUsageList == null || batteryUsageList.isEmpty())) return; 
    	batteryRundown.setRawData(batteryUsageList);
    	
    }

    /**
     * The public void (View) signature is the form an android:onClick handler needs.
     */
    public void showLocationInGoogleMaps(View view) {
        // Uses the location captured by showFinished on the last resume, not a fresh fix.
        if (location != null) {
            // Create a Uri from an intent string. Use the result to create an Intent.
            Uri gmmIntentUri = Uri.parse("geo:" + location.getLatitude() + "," + location.getLongitude());

            // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            // Make the Intent explicit by setting the Google Maps package
            mapIntent.setPackage("com.google.android.apps.maps");
            // Attempt to start an activity that can handle the Intent
            if (mapIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(mapIntent);
            } else {
                // Both failure paths show a long snackbar anchored on the scrollRoot view instead
                // of starting anything.
                Snackbar.make(findViewById(R.id.scrollRoot), R.string.device_error_maps_unavailable, Snackbar.LENGTH_LONG).show();
            }
        } else {
            Snackbar.make(findViewById(R.id.scrollRoot), R.string.device_error_location_unavailable, Snackbar.LENGTH_LONG).show();
        }

    }

    @Override
    public void onWifiInfo(WifiInfo info) {
    	
        // Each connection info update feeds the signal chart and refreshes the connection text
        // fields.
        wifiSignalStrengthView.updateSignal(info);
        showWifiInfo(info);
    }

    @Override
    public void onWifiScanResults(List<ScanResult> results) {
        // Both channel charts receive the same full scan result list.
        wifiChannel24.onScanResults(results);
        wifiChannel5.onScanResults(results);
    }

    @Override
    public void onLinkSpeedChanged(WifiInfo info) {
        wifiSignalStrengthView.updateSignal(info);
        // Link speed changes update the signal chart and pass the connection info to both channel
        // charts, but not the text fields.
        wifiChannel5.onConnectionInfo(info);
        wifiChannel24.onConnectionInfo(info);
    }

    @Override
    public void onSignalChanged(int type, String operator) {
        // The sample is added first, then the whole cell section is re-read, so operator and cell
        // fields follow each signal change.
        mobileSignalStrengthView.addSample(type, operator);
        updateMobileNetworkInfo();
    }
    
}
