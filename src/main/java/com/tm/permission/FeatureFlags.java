/*
 * Holds the app's feature switches and location-request modes, each with a built-in default, and
 * lets a JSON object override them. Every value is static, so all FeatureFlags instances read and
 * write one shared set. An updateFromJson call or a setter on any instance changes what the
 * getters return on all of them. Boolean flags arrive as integers, where zero means off and any
 * other value means on. Location modes arrive as raw integers, and keys missing from the JSON
 * leave the current value untouched.
 */
package com.tm.permission;

import com.tm.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class FeatureFlags {

    /**
     * Default on. It is set from bgTputKey, which is declared further down with the app data keys,
     * and both isBgTputEnabled and hasMonitoringPermission return it.
     */
    private static boolean bgTputEnabled = true;
    private static String conntestWifiKey = "flag.conntest.wifi";
    private static boolean conntestWifiEnabled = true;
    private static String conntestMobileKey = "flag.conntest.mobile";
    private static boolean conntestMobileEnabled = true;
    /**
     * Roaming is the one connection-test variant that starts off; wifi and mobile start on.
     */
    private static String conntestRoamKey = "flag.conntest.roam";
    private static boolean conntestRoamEnabled = false;
    private static String callsKey = "flag.calls";
    private static boolean callsEnabled = true;
    private static String locationWifiKey = "flag.location.wifi";
    private static boolean locationWifiEnabled = true;
    private static String locationCellKey = "flag.location.cell";
    private static boolean locationCellEnabled = true;
    private static String locationGpsKey = "flag.location.gps";
    private static boolean locationGpsEnabled = true;
    private static String speedtestLocationModeKey = "mode.location.req.speedtest";
    /**
     * Location modes are plain integers, and only zero has a fixed meaning here: the matching
     * has...LocationMode getter reports it as no mode. With the defaults, speedtest starts at 3,
     * so hasSpeedtestLocationMode is true, while the other four start at 0 and report false.
     */
    private static int speedtestLocationMode = 3;
    private static String conntestLocationModeKey = "mode.location.req.conntest";
    private static int conntestLocationMode = 0;
    private static String postcallLocationModeKey = "mode.location.req.postcall";
    private static int postcallLocationMode = 0;
    private static String incallLocationModeKey = "mode.location.req.incall";
    private static int incallLocationMode = 0;
    private static String fsLossLocationModeKey = "mode.location.req.fsloss";
    private static int fsLossLocationMode = 0;

    private static String displayGeneralKey = "flag.display.general";
    private static boolean displayGeneralEnabled = true;

    private static String readPhoneStateKey = "flag.permissions.required.read_phone_state";
    private static boolean readPhoneStateEnabled = true;
    private static String wifiSsidKey = "flag.wifi.ssid";
    private static boolean wifiSsidEnabled = false;
    private static String wifiSsidStoreKey = "flag.wifi.ssid.store";
    /**
     * Off by default; setWifiSsidStoreEnabled can also change it at runtime, independently of
     * wifiSsidEnabled.
     */
    private static boolean wifiSsidStoreEnabled = false;
    private static String smsLogKey = "flag.sms.log";
    private static boolean smsLogEnabled = false;
    private static String feedbackAppKey = "flag.feedback.app";
    private static boolean feedbackAppEnabled = true;
    private static String journeyKey = "flag.journey";
    private static boolean journeyEnabled = true;
    private static String journeyCellularMobilityKey = "flag.journey.cellular.mobility";
    private static boolean journeyCellularMobilityEnabled = true;
    private static String wifiMobilityKey = "flag.wifi.mobility";
    private static boolean wifiMobilityEnabled = true;
    private static String extendedCoreKey = "flag.extended.core";
    /**
     * Off by default; extendedCore and batteryTrace also have setters, so their current value may
     * come from code rather than from the JSON.
     */
    private static boolean extendedCoreEnabled = false;
    private static String batteryTraceKey = "flag.batterytrace";
    private static boolean batteryTraceEnabled = true;
    private static String ratTraceKey = "flag.rattrace";
    private static boolean ratTraceEnabled = true;
    private static String tmsTraceKey = "flag.tmstrace";
    private static boolean tmsTraceEnabled = true;
    private static String extDataKey = "flag.ext.data";
    private static boolean extDataEnabled = false;

    // Variant of the read phone state key that contains a space
    private static String readPhoneStateSpacedKey = "flag.permissions.required.read _phone_state";

    private static String logServerKey = "flag.log.server";
    private static boolean logServerEnabled = false;

    /**
     * The data-usage switches all default to on except the per-app cleanup flag, which stays off
     * until a JSON value other than zero enables it.
     */
    private static String dataTotalWifiKey = "flag.data.total.wifi";
    private static boolean dataTotalWifiEnabled = true;
    private static String dataTotalMobileKey = "flag.data.total.mobile";
    private static boolean dataTotalMobileEnabled = true;
    private static String dataAppsWifiKey = "flag.data.apps.wifi";
    private static boolean dataAppsWifiEnabled = true;
    private static String dataAppsMobileKey = "flag.data.apps.mobile";
    private static boolean dataAppsMobileEnabled = true;
    private static String dataAppsCleanupKey = "flag.data.apps.cleanup";
    private static boolean dataAppsCleanupEnabled = false;
    private static String dataCellKey = "flag.data.cell";
    private static boolean dataCellEnabled = true;
    private static String dataRatKey = "flag.data.rat";
    private static boolean dataRatEnabled = true;
    private static String dataLocationKey = "flag.data.location";
    private static boolean dataLocationEnabled = true;
    private static String appsUsageKey = "flag.apps.usage";
    private static boolean appsUsageEnabled = true;
    private static String appsInstalledKey = "flag.apps.installed";
    private static boolean appsInstalledEnabled = true;
    private static String bgTputKey = "flag.apps.bgtput";
    /**
     * These three have no JSON key and no setter in this class, so they keep their default of
     * true.
     */
    private static boolean foregroundTrafficEnabled = true;
    private static boolean backgroundTrafficEnabled = true;
    private static boolean uidTrackingEnabled = true;

    /**
     * Applies every recognised key found in jo to the shared static state, in the fixed order
     * below. A null or empty object changes nothing. A single catch surrounds the whole sequence,
     * so an exception on one key logs once and skips every later key, while keys already applied
     * keep their new values. Example: {"flag.calls": 0, "flag.journey": 1} turns calls off, turns
     * journey on and leaves every other setting as it was.
     */
    public void updateFromJson(JSONObject jo) {
        try {
            // Each has check below means a missing key keeps the previous value rather than
            // resetting it to the default.
            if (jo != null && jo.length() > 0) {

                // The spaced key is read first so that, when both spellings are present, the
                // standard readPhoneStateKey below overwrites it and wins.
                if (jo.has(readPhoneStateSpacedKey)) {
                    // parseFlag returns a boxed Boolean. If it returns null, unboxing into the
                    // primitive field throws NullPointerException, which the outer catch handles.
                    readPhoneStateEnabled = parseFlag(jo, readPhoneStateSpacedKey);
                }

                if (jo.has(readPhoneStateKey)) {
                    readPhoneStateEnabled = parseFlag(jo, readPhoneStateKey);
                }

                if (jo.has(logServerKey)) {
                    logServerEnabled = parseFlag(jo, logServerKey);
                }

                if (jo.has(dataTotalWifiKey)) {
                    dataTotalWifiEnabled = parseFlag(jo, dataTotalWifiKey);
                }

                if (jo.has(dataTotalMobileKey)) {
                    dataTotalMobileEnabled = parseFlag(jo, dataTotalMobileKey);
                }

                if (jo.has(dataAppsWifiKey)) {
                    dataAppsWifiEnabled = parseFlag(jo, dataAppsWifiKey);
                }

                if (jo.has(dataAppsMobileKey)) {
                    dataAppsMobileEnabled = parseFlag(jo, dataAppsMobileKey);
                }

                if (jo.has(dataAppsCleanupKey)) {
                    dataAppsCleanupEnabled = parseFlag(jo, dataAppsCleanupKey);
                }

                if (jo.has(dataCellKey)) {
                    dataCellEnabled = parseFlag(jo, dataCellKey);
                }

                if (jo.has(dataRatKey)) {
                    dataRatEnabled = parseFlag(jo, dataRatKey);
                }

                if (jo.has(dataLocationKey)) {
                    dataLocationEnabled = parseFlag(jo, dataLocationKey);
                }

                if (jo.has(appsUsageKey)) {
                    appsUsageEnabled = parseFlag(jo, appsUsageKey);
                }

                if (jo.has(appsInstalledKey)) {
                    appsInstalledEnabled = parseFlag(jo, appsInstalledKey);
                }

                if (jo.has(bgTputKey)) {
                    bgTputEnabled = parseFlag(jo, bgTputKey);
                }

                if (jo.has(conntestWifiKey)) {
                    conntestWifiEnabled = parseFlag(jo, conntestWifiKey);
                }

                if (jo.has(conntestMobileKey)) {
                    conntestMobileEnabled = parseFlag(jo, conntestMobileKey);
                }

                if (jo.has(conntestRoamKey)) {
                    conntestRoamEnabled = parseFlag(jo, conntestRoamKey);
                }

                if (jo.has(callsKey)) {
                    callsEnabled = parseFlag(jo, callsKey);
                }

                if (jo.has(locationCellKey)) {
                    locationCellEnabled = parseFlag(jo, locationCellKey);
                }

                if (jo.has(locationWifiKey)) {
                    locationWifiEnabled = parseFlag(jo, locationWifiKey);
                }

                if (jo.has(locationGpsKey)) {
                    locationGpsEnabled = parseFlag(jo, locationGpsKey);
                }

                if (jo.has(speedtestLocationModeKey)) {
                    // Modes are stored exactly as given, with no range check, so negative or large
                    // numbers pass through. A non-numeric value makes getInt throw, which ends the
                    // update as described above.
                    speedtestLocationMode = jo.getInt(speedtestLocationModeKey);
                }

                if (jo.has(conntestLocationModeKey)) {
                    conntestLocationMode = jo.getInt(conntestLocationModeKey);
                }

                if (jo.has(postcallLocationModeKey)) {
                    postcallLocationMode = jo.getInt(postcallLocationModeKey);
                }

                if (jo.has(incallLocationModeKey)) {
                    incallLocationMode = jo.getInt(incallLocationModeKey);
                }

                if (jo.has(fsLossLocationModeKey)) {
                    fsLossLocationMode = jo.getInt(fsLossLocationModeKey);
                }

                if (jo.has(wifiSsidKey)) {
                    wifiSsidEnabled = parseFlag(jo, wifiSsidKey);
                }

                if (jo.has(wifiSsidStoreKey)) {
                    wifiSsidStoreEnabled = parseFlag(jo, wifiSsidStoreKey);
                }

                if (jo.has(smsLogKey)) {
                    smsLogEnabled = parseFlag(jo, smsLogKey);
                }

                if (jo.has(displayGeneralKey)) {
                    displayGeneralEnabled = parseFlag(jo, displayGeneralKey);
                }

                if (jo.has(feedbackAppKey)) {
                    feedbackAppEnabled = parseFlag(jo, feedbackAppKey);
                }

                if (jo.has(journeyKey)) {
                    journeyEnabled = parseFlag(jo, journeyKey);
                }

                if (jo.has(journeyCellularMobilityKey)) {
                    journeyCellularMobilityEnabled = parseFlag(jo, journeyCellularMobilityKey);
                }

                if (jo.has(wifiMobilityKey)) {
                    wifiMobilityEnabled = parseFlag(jo, wifiMobilityKey);
                }

                if (jo.has(extendedCoreKey)) {
                    extendedCoreEnabled = parseFlag(jo, extendedCoreKey);
                }

                if (jo.has(batteryTraceKey)) {
                    batteryTraceEnabled = parseFlag(jo, batteryTraceKey);
                }

                if (jo.has(ratTraceKey)) {
                    ratTraceEnabled = parseFlag(jo, ratTraceKey);
                }

                if (jo.has(tmsTraceKey)) {
                    tmsTraceEnabled = parseFlag(jo, tmsTraceKey);
                }

                if (jo.has(extDataKey)) {
                    extDataEnabled = parseFlag(jo, extDataKey);
                }
            }
        }
        catch (Exception e) {
            // Logs under the runtime class name and rethrows nothing, so the caller cannot tell a
            // partial update from a complete one.
            Logger.logException(getClass().getName(), e);
        }
    }

    /**
     * Reads key as an int and maps 0 to false and anything else to true, so 1, 2 and -1 all mean
     * enabled. If the value cannot be read as an int, the JSONException is logged here and null is
     * returned instead of a flag.
     */
    private Boolean parseFlag(JSONObject jo, String key) {
        Boolean flag = null;
        try {
            // getInt also accepts a numeric string such as "1" but rejects a JSON true or false,
            // which leads to the null result.
            flag = (jo.getInt(key) != 0);
        }
        catch (JSONException e) {
            Logger.logException(getClass().getName(), e);
        }
        return flag;
    }

    /**
     * Depends on both the spaced and unspaced keys; when both are sent, the unspaced one takes
     * precedence.
     */
    public boolean isReadPhoneStateEnabled() {
        return readPhoneStateEnabled;
    }

    public boolean isLogServerEnabled() {
        return logServerEnabled;
    }

    public boolean isDataTotalWifiEnabled() {
        return dataTotalWifiEnabled;
    }

    public boolean isDataTotalMobileEnabled() {
        return dataTotalMobileEnabled;
    }

    public boolean isDataAppsWifiEnabled() {
        return dataAppsWifiEnabled;
    }

    public boolean isDataAppsMobileEnabled() {
        return dataAppsMobileEnabled;
    }

    public boolean isDataAppsCleanupEnabled() {
        return dataAppsCleanupEnabled;
    }

    public boolean isDataCellEnabled() {
        return dataCellEnabled;
    }

    public boolean isDataRatEnabled() {
        return dataRatEnabled;
    }

    public boolean isDataLocationEnabled() {
        return dataLocationEnabled;
    }

    public boolean isAppsUsageEnabled() {
        return appsUsageEnabled;
    }

    public boolean isAppsInstalledEnabled() {
        return appsInstalledEnabled;
    }

    public boolean isBgTputEnabled() {
        return bgTputEnabled;
    }

    /**
     * The background throughput sampling may run.
     */
    public boolean hasMonitoringPermission() {
        // Shares bgTputEnabled with isBgTputEnabled, so the one key flag.apps.bgtput governs both
        // methods.
        return bgTputEnabled;
    }

    public boolean isForegroundTrafficEnabled() {
        return foregroundTrafficEnabled;
    }

    public boolean isBackgroundTrafficEnabled() {
        return backgroundTrafficEnabled;
    }

    public boolean isUidTrackingEnabled() {
        return uidTrackingEnabled;
    }

    public boolean isCallsEnabled() {
        return callsEnabled;
    }

    public boolean isConntestWifiEnabled() {
        return conntestWifiEnabled;
    }

    public boolean isConntestMobileEnabled() {
        return conntestMobileEnabled;
    }

    public boolean isConntestRoamEnabled() {
        return conntestRoamEnabled;
    }

    public boolean isLocationCellEnabled() {
        return locationCellEnabled;
    }

    public boolean isLocationWifiEnabled() {
        return locationWifiEnabled;
    }

    public boolean isLocationGpsEnabled() {
        return locationGpsEnabled;
    }

    /**
     * Each has...LocationMode method below reports whether its mode is non-zero, and the matching
     * get... method returns the raw number; a caller that skips the has check receives 0 for an
     * unset mode.
     */
    public boolean hasSpeedtestLocationMode() {
        return speedtestLocationMode != 0;
    }

    public int getSpeedtestLocationMode() {
        return speedtestLocationMode;
    }

    public boolean hasConntestLocationMode() {
        return conntestLocationMode != 0;
    }

    public int getConntestLocationMode() {
        return conntestLocationMode;
    }

    public boolean hasPostcallLocationMode() {
        return postcallLocationMode != 0;
    }

    public int getPostcallLocationMode() {
        return postcallLocationMode;
    }

    public boolean hasIncallLocationMode() {
        return incallLocationMode != 0;
    }

    public int getIncallLocationMode() {
        return incallLocationMode;
    }

    public boolean hasFsLossLocationMode() {
        return fsLossLocationMode != 0;
    }

    public int getFsLossLocationMode() {
        return fsLossLocationMode;
    }

    public boolean isWifiSsidEnabled() {
        return wifiSsidEnabled;
    }

    public boolean isWifiSsidStoreEnabled() {
        return wifiSsidStoreEnabled;
    }

    public void setWifiSsidStoreEnabled(boolean wifiSsidStoreEnabled) {
        // Assigns the static field through this, so the change is visible through every instance,
        // not only this one.
        this.wifiSsidStoreEnabled = wifiSsidStoreEnabled;
    }

    public boolean isSmsLogEnabled() {
        return smsLogEnabled;
    }

    public void setSmsLogEnabled(boolean enabled) {
        // The value set here stays until a JSON update containing flag.sms.log replaces it;
        // whichever writes last wins.
        smsLogEnabled = enabled;
    }

    public boolean isDisplayGeneralEnabled() {
        return displayGeneralEnabled;
    }

    public boolean isFeedbackAppEnabled() {
        return feedbackAppEnabled;
    }

    public boolean isJourneyEnabled() {
        return journeyEnabled;
    }

    public boolean isJourneyCellularMobilityEnabled() {
        return journeyCellularMobilityEnabled;
    }

    /**
     * The cell changes may be sampled for the journey.
     */
    public boolean isSamplingEnabled() {
        // Returns the same field as isJourneyCellularMobilityEnabled, so both follow
        // flag.journey.cellular.mobility.
        return journeyCellularMobilityEnabled;
    }

    public boolean isWifiMobilityEnabled() {
        return wifiMobilityEnabled;
    }

    /**
     * Like the other setters, this can be overwritten by a later updateFromJson whose JSON
     * contains extendedCoreKey.
     */
    public void setExtendedCoreEnabled(boolean enabled) {
        this.extendedCoreEnabled = enabled;
    }

    public boolean isExtendedCoreEnabled() {
        return extendedCoreEnabled;
    }

    public void setBatteryTraceEnabled(boolean enabled) {
        this.batteryTraceEnabled = enabled;
    }

    public boolean isBatteryTraceEnabled() {
        return batteryTraceEnabled;
    }

    public boolean isRatTraceEnabled() {
        return ratTraceEnabled;
    }

    public boolean isTmsTraceEnabled() {
        return tmsTraceEnabled;
    }

    public boolean isExtDataEnabled() {
        return extDataEnabled;
    }
}
