/*
 * Holds on/off flags that switch groups of monitoring features: total and per-app data on wifi and
 * mobile, app usage, installed apps, background throughput, connection tests, location sources,
 * SSID, SMS log, displayable data and feedback. Every flag is a static field with a default, so
 * all callers share one set of values whatever instance they use. update overwrites flags from a
 * JSON object whose keys are the KEY_ strings, reading each value through getBoolean. The
 * accessors read and write the same fields directly. Most defaults are true; roaming tests, SSID,
 * SMS log and feedback default to false.
 */
package com.tm.permission;

import com.tm.util.LOG;

import org.json.JSONException;
import org.json.JSONObject;

public class PermissionModule
{
    /**
     * Created on the first call of theInstance and returned by every later call.
     */
    private static PermissionModule sPermissionModule = null;

    // -----
    private static String KEY_FLAG_DATA_TOTAL_WIFI = "flag.data.total.wifi";
    private static boolean VALUE_FLAG_DATA_TOTAL_WIFI = true;

    private static String KEY_FLAG_DATA_TOTAL_MOBILE = "flag.data.total.mobile";
    private static boolean VALUE_FLAG_DATA_TOTAL_MOBILE = true;

    private static String KEY_FLAG_DATA_APPS_WIFI = "flag.data.apps.wifi";
    private static boolean VALUE_FLAG_DATA_APPS_WIFI = true;
    private static String KEY_FLAG_DATA_APPS_MOBILE = "flag.data.apps.mobile";
    private static boolean VALUE_FLAG_DATA_APPS_MOBILE = true;

    private static String KEY_FLAG_APPS_USAGE = "flag.apps.usage";
    private static boolean VALUE_FLAG_APPS_USAGE = true;
    private static String KEY_FLAG_APPS_INSTALLED = "flag.apps.installed";
    private static boolean VALUE_FLAG_APPS_INSTALLED = true;
    private static String KEY_FLAG_APPS_BGTPUT = "flag.apps.bgtput";
    private static boolean VALUE_FLAG_APPS_BGTPUT = true;

    private static String KEY_FLAG_CONNTEST_WIFI = "flag.conntest.wifi";
    private static boolean VALUE_FLAG_CONNTEST_WIFI = true;
    private static String KEY_FLAG_CONNTEST_MOBILE = "flag.conntest.mobile";
    private static boolean VALUE_FLAG_CONNTEST_MOBILE = true;
    private static String KEY_FLAG_CONNTEST_ROAM = "flag.conntest.roam";
    /**
     * Defaults to false, unlike the other connection-test flags.
     */
    private static boolean VALUE_FLAG_CONNTEST_ROAM = false;

    private static String KEY_FLAG_LOCATION_WIFI = "flag.location.wifi";
    private static boolean VALUE_FLAG_LOCATION_WIFI = true;
    private static String KEY_FLAG_LOCATION_CELL = "flag.location.cell";
    private static boolean VALUE_FLAG_LOCATION_CELL = true;
    private static String KEY_FLAG_LOCATION_GPS = "flag.location.gps";
    private static boolean VALUE_FLAG_LOCATION_GPS = true;

    /**
     * Its JSON key is "flag.display.general".
     */
    private static String KEY_FLAG_DATA_GENERAL_DISPLAYABLE = "flag.display.general";
    private static boolean VALUE_FLAG_DATA_GENERAL_DISPLAYABLE = true;
        
    private static String KEY_FLAG_WIFI_SSID    = "flag.wifi.ssid";
	/**
	 * SSID, SMS log and feedback all start disabled.
	 */
	private static boolean VALUE_FLAG_WIFI_SSID = false;	
	
	private static String KEY_FLAG_SMS_LOG    = "flag.sms.log";
	private static boolean VALUE_FLAG_SMS_LOG = false;
	
	private static String KEY_FLAG_FEEDBACK    = "flag.feedback.app";
	private static boolean VALUE_FLAG_FEEDBACK = false;
    // -----

    // -----
    private PermissionModule()
    {
        // nothing to do
    }

    // -----
    public static PermissionModule theInstance()
    {
        // singleton
        if (sPermissionModule == null)
        {
            // The first call creates the object and later calls reuse it.
            sPermissionModule = new PermissionModule();
        }
        return (sPermissionModule);
    }

    // -----
    public void update(JSONObject _json)
    {
        // Only keys present in the JSON are applied, and absent keys keep their current values. A
        // null or empty object changes nothing.
        try
        {
            if (_json != null && _json.length() > 0)
            {
                if (_json.has(KEY_FLAG_DATA_TOTAL_WIFI))
                {
                    // Keys are applied in this order. If a value can be read neither as an int nor
                    // as a boolean, getBoolean returns null, unboxing it into the field throws,
                    // and the catch below logs it and leaves the later keys unapplied.
                    VALUE_FLAG_DATA_TOTAL_WIFI = getBoolean(_json, KEY_FLAG_DATA_TOTAL_WIFI);
                }
                if (_json.has(KEY_FLAG_DATA_TOTAL_MOBILE))
                {
                    VALUE_FLAG_DATA_TOTAL_MOBILE = getBoolean(_json, KEY_FLAG_DATA_TOTAL_MOBILE);
                }
                if (_json.has(KEY_FLAG_DATA_APPS_WIFI))
                {
                    VALUE_FLAG_DATA_APPS_WIFI = getBoolean(_json, KEY_FLAG_DATA_APPS_WIFI);
                }
                if (_json.has(KEY_FLAG_DATA_APPS_MOBILE))
                {
                    VALUE_FLAG_DATA_APPS_MOBILE = getBoolean(_json, KEY_FLAG_DATA_APPS_MOBILE);
                }
                if (_json.has(KEY_FLAG_APPS_USAGE))
                {
                    VALUE_FLAG_APPS_USAGE = getBoolean(_json, KEY_FLAG_APPS_USAGE);
                }
                if (_json.has(KEY_FLAG_APPS_INSTALLED))
                {
                    VALUE_FLAG_APPS_INSTALLED = getBoolean(_json, KEY_FLAG_APPS_INSTALLED);
                }
                if (_json.has(KEY_FLAG_APPS_BGTPUT))
                {
                    VALUE_FLAG_APPS_BGTPUT = getBoolean(_json, KEY_FLAG_APPS_BGTPUT);
                }
                if (_json.has(KEY_FLAG_CONNTEST_WIFI))
                {
                    VALUE_FLAG_CONNTEST_WIFI = getBoolean(_json, KEY_FLAG_CONNTEST_WIFI);
                }
                if (_json.has(KEY_FLAG_CONNTEST_MOBILE))
                {
                    VALUE_FLAG_CONNTEST_MOBILE = getBoolean(_json, KEY_FLAG_CONNTEST_MOBILE);
                }
                if (_json.has(KEY_FLAG_CONNTEST_ROAM))
                {
                    VALUE_FLAG_CONNTEST_ROAM = getBoolean(_json, KEY_FLAG_CONNTEST_ROAM);
                }
                if (_json.has(KEY_FLAG_LOCATION_CELL))
                {
                    VALUE_FLAG_LOCATION_CELL = getBoolean(_json, KEY_FLAG_LOCATION_CELL);
                }
                if (_json.has(KEY_FLAG_LOCATION_WIFI))
                {
                    VALUE_FLAG_LOCATION_WIFI = getBoolean(_json, KEY_FLAG_LOCATION_WIFI);
                }
                if (_json.has(KEY_FLAG_LOCATION_GPS))
                {
                    VALUE_FLAG_LOCATION_GPS = getBoolean(_json, KEY_FLAG_LOCATION_GPS);
                }
                if (_json.has(KEY_FLAG_WIFI_SSID))
                {
                    VALUE_FLAG_WIFI_SSID = getBoolean(_json, KEY_FLAG_WIFI_SSID);
                }
                if (_json.has(KEY_FLAG_SMS_LOG))
                {
                    VALUE_FLAG_SMS_LOG = getBoolean(_json, KEY_FLAG_SMS_LOG);
                }
                if (_json.has(KEY_FLAG_DATA_GENERAL_DISPLAYABLE))
                {
                    VALUE_FLAG_DATA_GENERAL_DISPLAYABLE = getBoolean(_json, KEY_FLAG_DATA_GENERAL_DISPLAYABLE);
                }
                if (_json.has(KEY_FLAG_FEEDBACK))
                {
                    VALUE_FLAG_FEEDBACK = getBoolean(_json, KEY_FLAG_FEEDBACK);
                }
            }
        }
        catch (Exception e)
        {
            // Logged under this class's name; flags set before the failure keep their new values.
            LOG.stackTrace(getClass().getName(), e);
        }
    }
    
    // -----
    private Boolean getBoolean(JSONObject _json, String _sKey)
    {
        // Returns null only when both reads below fail.
        Boolean valBool = null;
        try
        {
            // Values such as "1" are read with getInt; true, false, "true" and "false" with getBoolean.
            valBool = _json.getInt(_sKey) == 0 ? false : true;
        }
        catch (JSONException e)
        {
            // getInt throws for values it cannot read as a number, such as true. Any non-zero
            // number, such as 2 or -1, gives true and 0 gives false.
            try
            {
                valBool = _json.getBoolean(_sKey);
            }
            catch (JSONException e2)
            {
                // A value such as "yes" fails both reads; it is logged and null is returned.
                LOG.stackTrace(getClass().getName(), e2);
            }
        }
        return valBool;
    }
    // -----


    // -----
    public boolean isTracingTotalWifi()
    {
        // Each accessor reads or writes the shared static flag directly, so a setter's value holds
        // until another setter or an update containing that key replaces it.
        return VALUE_FLAG_DATA_TOTAL_WIFI;
    }

    // --
    public void setTracingTotalWifi(boolean value)
    {
        VALUE_FLAG_DATA_TOTAL_WIFI = value;
    }

    // -----
    public boolean isTracingTotalMobile()
    {
        return VALUE_FLAG_DATA_TOTAL_MOBILE;
    }

    // --
    public void setTracingTotalMobile(boolean value)
    {
        VALUE_FLAG_DATA_TOTAL_MOBILE = value;
    }

    // -----
    public boolean isTracingAppsWifi()
    {
        return VALUE_FLAG_DATA_APPS_WIFI;
    }

    // --
    public void setTracingAppsWifi(boolean value)
    {
        VALUE_FLAG_DATA_APPS_WIFI = value;
    }

    // -----
    public boolean isTracingAppsMobile()
    {
        return VALUE_FLAG_DATA_APPS_MOBILE;
    }

    // --
    public void setTracingAppsMobile(boolean value)
    {
        VALUE_FLAG_DATA_APPS_MOBILE = value;
    }

    // -----
    public boolean isAppsUsageEnabled()
    {
        return VALUE_FLAG_APPS_USAGE;
    }

    // --
    public void setAppsUsageEnabled(boolean value)
    {
        VALUE_FLAG_APPS_USAGE = value;
    }

    // -----
    public boolean isAppsInstalledEnabled()
    {
        return VALUE_FLAG_APPS_INSTALLED;
    }

    // --
    public void setAppsInstalledEnabled(boolean value)
    {
        VALUE_FLAG_APPS_INSTALLED = value;
    }

    // -----
    public boolean isAppsBgThroughputEnabled()
    {
        return VALUE_FLAG_APPS_BGTPUT;
    }

    // --
    public void setAppsBgThroughputEnabled(boolean value)
    {
        VALUE_FLAG_APPS_BGTPUT = value;
    }

    // -----
    public boolean isConnectionTestWiFiEnabled()
    {
        return VALUE_FLAG_CONNTEST_WIFI;
    }

    // --
    public void setConnectionTestWiFiEnabled(boolean value)
    {
        VALUE_FLAG_CONNTEST_WIFI = value;
    }

    // -----
    public boolean isConnectionTestMobileEnabled()
    {
        return VALUE_FLAG_CONNTEST_MOBILE;
    }

    // --
    public void setConnectionTestMobileEnabled(boolean value)
    {
        VALUE_FLAG_CONNTEST_MOBILE = value;
    }

    // -----
    public boolean isConnectionTestRoamingEnabled()
    {
        // Defaults to false until set here or by the key "flag.conntest.roam".
        return VALUE_FLAG_CONNTEST_ROAM;
    }

    // --
    public void setConnectionTestRoamingEnabled(boolean value)
    {
        VALUE_FLAG_CONNTEST_ROAM = value;
    }

    // -----
    public boolean isLocationCellEnabled()
    {
        // Cell, wifi and GPS location flags are separate, so any mix of them can be on at once.
        return VALUE_FLAG_LOCATION_CELL;
    }

    // --
    public void setLocationCellEnabled(boolean value)
    {
        VALUE_FLAG_LOCATION_CELL = value;
    }

    // -----
    public boolean isLocationWifiEnabled()
    {
        return VALUE_FLAG_LOCATION_WIFI;
    }

    // --
    public void setLocationWifiEnabled(boolean value)
    {
        VALUE_FLAG_LOCATION_WIFI = value;
    }

    // -----
    public boolean isLocationGpsEnabled()
    {
        return VALUE_FLAG_LOCATION_GPS;
    }

    // --
    public void setLocationGpsEnabled(boolean value)
    {
        VALUE_FLAG_LOCATION_GPS = value;
    }

    // -----
    public boolean isSSIDEnabled()
    {
        // Defaults to false until set here or by the key "flag.wifi.ssid".
        return VALUE_FLAG_WIFI_SSID;
    }

    // --
    public void setSSIDEnabled(boolean value)
    {
        VALUE_FLAG_WIFI_SSID = value;
    }
    
    // -----
    public boolean isSMSLogEnabled()
    {
        // Defaults to false until set here or by the key "flag.sms.log".
        return VALUE_FLAG_SMS_LOG;
    }

    // --
    public void setSMSLogEnabled(boolean value)
    {
        VALUE_FLAG_SMS_LOG = value;
    }

    // -----
    public boolean isDataDisplayable()
    {
        // Backed by the key "flag.display.general" in update.
        return VALUE_FLAG_DATA_GENERAL_DISPLAYABLE;
    }

    // --
    public void setDataDisplayable(boolean value)
    {
        VALUE_FLAG_DATA_GENERAL_DISPLAYABLE = value;
    }

    // -----
    public void setFeedbackEnabled(boolean value)
    {
        // Defaults to false until set here or by the key "flag.feedback.app".
        VALUE_FLAG_FEEDBACK = value;
    }
    
    // --
    public boolean isFeedbackEnabled()
    {
        return VALUE_FLAG_FEEDBACK;
    }
    // -----
}
