/*
 * Wires the views of the device screen into DeviceActivity's fields and detaches them again. The
 * constructor looks up each view by id under the given root and stores it in the matching activity
 * field. unbind() later nulls those same fields in the same order. The two calls must pair: bind
 * once, unbind once, and a second unbind throws.
 */
package com.tm.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evnedex.tmplus.R;
import com.tm.view.BatteryRundownChartView;
import com.tm.view.LabelTextView;
import com.tm.view.MobileSignalStrengthView;
import com.tm.view.WifiChannelChartView;
import com.tm.view.WifiSignalStrengthView;

public class DeviceActivity_ViewBinding implements Unbinder {
  /**
   * Holds the bound activity until unbind(); a null value marks the bindings as cleared.
   */
  private DeviceActivity activity;

  /**
   * Fields are assigned directly from this class, so each target field in DeviceActivity must stay
   * non-private and keep the declared view type.
   */
  @UiThread
  public DeviceActivity_ViewBinding(DeviceActivity activity, View source) {
    this.activity = activity;

    // findRequiredViewAsType throws if the id is missing under source or the view has another
    // type; the quoted description names the field in that error.
    activity.mobileChartHeader = Utils.findRequiredViewAsType(source, R.id.mobileChartHeader, "field 'mobileChartHeader'", TextView.class);
    // The layout id does not match the field name here: the mobile chart view is stored in
    // mobileSignalStrengthView.
    activity.mobileSignalStrengthView = Utils.findRequiredViewAsType(source, R.id.signalStrengthBarChart, "field 'mobileSignalStrengthView'", MobileSignalStrengthView.class);
    activity.latestMobileSignalStrength = Utils.findRequiredViewAsType(source, R.id.latestMobileSignalStrength, "field 'latestMobileSignalStrength'", LabelTextView.class);
    activity.minMaxMobileSignalStrength = Utils.findRequiredViewAsType(source, R.id.minMaxMobileSignalStrength, "field 'minMaxMobileSignalStrength'", LabelTextView.class);
    // Likewise the Wi-Fi chart id is stored in wifiSignalStrengthView, so renaming either side
    // means changing this line.
    activity.wifiSignalStrengthView = Utils.findRequiredViewAsType(source, R.id.signalStrengthWifiBarChart, "field 'wifiSignalStrengthView'", WifiSignalStrengthView.class);
    activity.latestWifiSignalStrength = Utils.findRequiredViewAsType(source, R.id.latestWifiSignalStrength, "field 'latestWifiSignalStrength'", LabelTextView.class);
    activity.minMaxWifiSignalStrength = Utils.findRequiredViewAsType(source, R.id.minMaxWifiSignalStrength, "field 'minMaxWifiSignalStrength'", LabelTextView.class);
    activity.wifiSsid = Utils.findRequiredViewAsType(source, R.id.wifiSsid, "field 'wifiSsid'", LabelTextView.class);
    activity.wifiBssid = Utils.findRequiredViewAsType(source, R.id.wifiBssid, "field 'wifiBssid'", LabelTextView.class);
    activity.wifiIP = Utils.findRequiredViewAsType(source, R.id.wifiIP, "field 'wifiIP'", LabelTextView.class);
    activity.wifiMac = Utils.findRequiredViewAsType(source, R.id.wifiMac, "field 'wifiMac'", LabelTextView.class);
    // Each Wi-Fi band has its own chart view of the same type, kept in separate fields.
    activity.wifiChannel24 = Utils.findRequiredViewAsType(source, R.id.wifiChannel24, "field 'wifiChannel24'", WifiChannelChartView.class);
    activity.wifiChannel5 = Utils.findRequiredViewAsType(source, R.id.wifiChannel5, "field 'wifiChannel5'", WifiChannelChartView.class);
    activity.operator = Utils.findRequiredViewAsType(source, R.id.operator, "field 'operator'", LabelTextView.class);
    activity.operatorNumeric = Utils.findRequiredViewAsType(source, R.id.operatorNumeric, "field 'operatorNumeric'", LabelTextView.class);
    activity.operatorSelection = Utils.findRequiredViewAsType(source, R.id.operatorSelection, "field 'operatorSelection'", LabelTextView.class);
    activity.roaming = Utils.findRequiredViewAsType(source, R.id.roaming, "field 'roaming'", LabelTextView.class);
    // The layout id device_frequency is stored in ltvFrequency, another place where id and field
    // differ.
    activity.ltvFrequency = Utils.findRequiredViewAsType(source, R.id.device_frequency, "field 'ltvFrequency'", LabelTextView.class);
    activity.lac = Utils.findRequiredViewAsType(source, R.id.lac, "field 'lac'", LabelTextView.class);
    activity.cid = Utils.findRequiredViewAsType(source, R.id.cid, "field 'cid'", LabelTextView.class);
    activity.cidExtended = Utils.findRequiredViewAsType(source, R.id.cidExtended, "field 'cidExtended'", LabelTextView.class);
    activity.cidLte = Utils.findRequiredViewAsType(source, R.id.cidLte, "field 'cidLte'", LabelTextView.class);
    activity.eci = Utils.findRequiredViewAsType(source, R.id.eci, "field 'eci'", LabelTextView.class);
    activity.eciHex = Utils.findRequiredViewAsType(source, R.id.eciHex, "field 'eciHex'", LabelTextView.class);
    activity.eNodeB = Utils.findRequiredViewAsType(source, R.id.eNodeB, "field 'eNodeB'", LabelTextView.class);
    activity.cdmaBaseStation = Utils.findRequiredViewAsType(source, R.id.cdmaBaseStation, "field 'cdmaBaseStation'", LabelTextView.class);
    activity.cdmaNetworkId = Utils.findRequiredViewAsType(source, R.id.cdmaNetworkId, "field 'cdmaNetworkId'", LabelTextView.class);
    activity.cdmaSystemId = Utils.findRequiredViewAsType(source, R.id.cdmaSystemId, "field 'cdmaSystemId'", LabelTextView.class);
    activity.locationDate = Utils.findRequiredViewAsType(source, R.id.locationDate, "field 'locationDate'", LabelTextView.class);
    activity.locationAccuracy = Utils.findRequiredViewAsType(source, R.id.locationAccuracy, "field 'locationAccuracy'", LabelTextView.class);
    activity.locationLatitude = Utils.findRequiredViewAsType(source, R.id.locationLatitude, "field 'locationLatitude'", LabelTextView.class);
    activity.locationLongitude = Utils.findRequiredViewAsType(source, R.id.locationLongitude, "field 'locationLongitude'", LabelTextView.class);
    activity.locationSatellites = Utils.findRequiredViewAsType(source, R.id.locationSatellites, "field 'locationSatellites'", LabelTextView.class);
    activity.batteryLevel = Utils.findRequiredViewAsType(source, R.id.batteryLevel, "field 'batteryLevel'", LabelTextView.class);
    activity.batteryVoltage = Utils.findRequiredViewAsType(source, R.id.batteryVoltage, "field 'batteryVoltage'", LabelTextView.class);
    activity.batteryHealth = Utils.findRequiredViewAsType(source, R.id.batteryHealth, "field 'batteryHealth'", LabelTextView.class);
    activity.batteryTemperature = Utils.findRequiredViewAsType(source, R.id.batteryTemperature, "field 'batteryTemperature'", LabelTextView.class);
    activity.batteryTechnology = Utils.findRequiredViewAsType(source, R.id.batteryTechnology, "field 'batteryTechnology'", LabelTextView.class);
    activity.batteryStatus = Utils.findRequiredViewAsType(source, R.id.batteryStatus, "field 'batteryStatus'", LabelTextView.class);
    activity.batteryPlugged = Utils.findRequiredViewAsType(source, R.id.batteryPlugged, "field 'batteryPlugged'", LabelTextView.class);
    // This is one of only a few bindings that is not a LabelTextView; a layout change to another
    // view type would fail the cast at bind time.
    activity.batteryRundown = Utils.findRequiredViewAsType(source, R.id.batteryRundown, "field 'batteryRundown'", BatteryRundownChartView.class);
    activity.batteryCurrent = Utils.findRequiredViewAsType(source, R.id.batteryCurrent, "field 'batteryCurrent'", LabelTextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // Reads the field into a local before clearing it, so the nulling below still reaches the
    // activity.
    DeviceActivity target = this.activity;
    // A second unbind() finds null here and throws rather than silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields so that any later call is seen as a repeat.
    this.activity = null;

    // Every field set in the constructor is nulled here in the same order; a new binding above
    // needs a matching line here.
    target.mobileChartHeader = null;
    target.mobileSignalStrengthView = null;
    target.latestMobileSignalStrength = null;
    target.minMaxMobileSignalStrength = null;
    target.wifiSignalStrengthView = null;
    target.latestWifiSignalStrength = null;
    target.minMaxWifiSignalStrength = null;
    target.wifiSsid = null;
    target.wifiBssid = null;
    target.wifiIP = null;
    target.wifiMac = null;
    target.wifiChannel24 = null;
    target.wifiChannel5 = null;
    target.operator = null;
    target.operatorNumeric = null;
    target.operatorSelection = null;
    target.roaming = null;
    target.ltvFrequency = null;
    target.lac = null;
    target.cid = null;
    target.cidExtended = null;
    target.cidLte = null;
    target.eci = null;
    target.eciHex = null;
    target.eNodeB = null;
    target.cdmaBaseStation = null;
    target.cdmaNetworkId = null;
    target.cdmaSystemId = null;
    target.locationDate = null;
    target.locationAccuracy = null;
    target.locationLatitude = null;
    target.locationLongitude = null;
    target.locationSatellites = null;
    target.batteryLevel = null;
    target.batteryVoltage = null;
    target.batteryHealth = null;
    target.batteryTemperature = null;
    target.batteryTechnology = null;
    target.batteryStatus = null;
    target.batteryPlugged = null;
    target.batteryRundown = null;
    target.batteryCurrent = null;
  }
}
