package com.tm.storage.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.UsageTrace;
import com.tm.system.SystemInfo;
import com.tm.util.DataCodec;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Typed access to the core's private preferences file (name from the client config,
 * "core.localprefs.name"). Batch writes go through {@link PrefsEditor}.
 */
public final class Prefs {
    private static final String KEY_OPT_INOUT = "KEY_OPT_INOUT";
    private static final String KEY_OPT_IN_TIMESTAMP = "KEY_OPT_IN_TS";
    private static final String KEY_RANDOM_ID = "KEY_RANDOM_ID";
    private static final String KEY_SCHEME_ID = "KEY_SCHEME_ID";
    private static final String KEY_LAST_VERSION_CODE = "KEY_LAST_VERSION_CODE";
    private static final String KEY_DEVICE_ROOT_STATE = "KEY_DEVICE_ROOT_STATE";
    private static final String KEY_REBOOT_NUMBER = "reboot.number";

    private static final String KEY_MESSAGE_NUMBER = "tx.number";
    private static final String KEY_MESSAGES_SUCCESS = "tx.success";
    private static final String KEY_MESSAGES_FAILED = "tx.failed";
    private static final String KEY_MESSAGES_DROPPED = "tx.dropped";

    private static final String KEY_USAGE_START = "prf.start";
    private static final String KEY_USAGE_SECONDS = "prf.ut";
    private static final String KEY_USAGE_SESSIONS = "prf.sessions";
    private static final String KEY_USAGE_PM = "prf.mp";
    private static final String KEY_USAGE_DRS = "prf.drs";

    private static final String KEY_DATA_LIMITS = "limits.data";
    private static final String KEY_CALL_LIMITS = "limits.call";
    private static final String KEY_SMS_LIMITS = "limits.sms";

    private static final String KEY_ST_COUNT_A = "st.count_a";
    private static final String KEY_ST_COUNT_B = "st.count_b";
    private static final String KEY_ST_LAST_DATE = "st.last_date";
    private static final String KEY_ST_DAILY_A = "st.daily_a";
    private static final String KEY_ST_DAILY_B = "st.daily_b";
    private static final String KEY_ST_LAST_DAY = "st.last_day";
    private static final String KEY_ST_LAST_DL_THROUGHPUT = "st.last_dl_throughput";
    private static final String KEY_ST_LAST_DL_TIME = "st.last_dl_time";

    private static final String KEY_ROUTER_EASYBOX = "router.easybox";
    private static final String KEY_ROUTER_FRITZBOX = "router.fritzbox";
    private static final String KEY_TETHERING_INTERFACES = "tethering.interfaces";
    private static final String KEY_BATTERY_STORE_TIME = "battery.store_time";
    private static final String KEY_LAST_CALL_END = "call.last_end";
    private static final String KEY_LAST_CALL_MSISDN = "call.last_msisdn";
    private static final String KEY_LAST_CALL_DURATION = "call.last_duration";
    private static final String KEY_RAT_SAVE_TIME = "rat.last_save";
    private static final String KEY_RAT_TYPE = "rat.last_type";
    private static final String KEY_SERVICE_OFF_TIME = "service.off_time";
    private static final String KEY_APPUSAGE_RX_BASELINE = "appusage.rx_baseline";
    private static final String KEY_APPUSAGE_TX_BASELINE = "appusage.tx_baseline";
    private static final String KEY_SHOW_ALL_APPS = "apps.show_all";
    private static final String KEY_PASSIVE_LOCATION_DISABLED = "location.passive_disabled";
    private static final String KEY_USAGE_STATS_ALLOWED = "permission.usage_stats";
    private static final String KEY_PERSONALIZATION = "personalization.states";
    private static final String KEY_QUALITY_REQUEST_TIME = "quality.last_request";
    private static final String KEY_BSSID_HOME = "loctraffic.bssid_home";
    private static final String KEY_BSSID_WORK = "loctraffic.bssid_work";
    private static final String KEY_LOCATION_HOME = "SET_LOCATION_HOME";
    private static final String KEY_LOCATION_WORK = "SET_LOCATION_WORK";

    // Marks "never stored" for the opt-in state.
    private static final int OPT_UNKNOWN = -4242;

    private Prefs() {
    }

    static SharedPreferences getPreferences() {
        String name = CoreMediator.getClientConfig().getLocalPrefsName();
        return CoreMediator.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    // ---- plain key access

    public static long getLong(String key, long defValue) {
        return getPreferences().getLong(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return getPreferences().getInt(key, defValue);
    }

    public static String getString(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    public static boolean readBoolean(String key, boolean defValue) {
        return getPreferences().getBoolean(key, defValue);
    }

    public static int readInt(String key, int defValue) {
        return getInt(key, defValue);
    }

    public static long readLong(String key, long defValue) {
        return getLong(key, defValue);
    }

    /**
     * @return the stored string, null when none is stored
     */
    public static String load(String key) {
        return getString(key, null);
    }

    public static void save(String key, String value) {
        putString(key, value);
    }

    /**
     * Clears the whole file.
     */
    public static void resetData() {
        getPreferences().edit().clear().commit();
    }

    // ---- identity

    /**
     * 8 random bytes as 16 hex characters, made on first use and kept from then on.
     */
    public static String getRandomId() {
        String id = getString(KEY_RANDOM_ID, "");
        if (id.length() == 0) {
            byte[] key = new byte[8];
            new SecureRandom().nextBytes(key);
            id = DataCodec.bytesToHex(key);
            putString(KEY_RANDOM_ID, id);
        }
        return id;
    }

    /**
     * The install's id as used in local ticket ids; the same as {@link #getRandomId()}.
     */
    public static String getLocalId() {
        return getRandomId();
    }

    /**
     * The random id as a positive number, null when it cannot be read as one.
     */
    public static Long getUniqueId() {
        try {
            return new BigInteger(getRandomId(), 16).longValue() & Long.MAX_VALUE;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static long getSchemeId() {
        return getLong(KEY_SCHEME_ID, 0L);
    }

    public static int getVersionCode() {
        return getInt(KEY_LAST_VERSION_CODE, -1);
    }

    public static void setVersionCode(int versionCode) {
        putInt(KEY_LAST_VERSION_CODE, versionCode);
    }

    public static void setRooted(boolean rooted) {
        getPreferences().edit().putBoolean(KEY_DEVICE_ROOT_STATE, rooted).commit();
    }

    // ---- opt-in

    /**
     * @return null when no state was stored, else true for a positive stored value
     */
    public static Boolean getOptInState() {
        int value = getInt(KEY_OPT_INOUT, OPT_UNKNOWN);
        return (value == OPT_UNKNOWN) ? null : Boolean.valueOf(value > 0);
    }

    public static void setOptInState(int value) {
        putInt(KEY_OPT_INOUT, value);
    }

    /**
     * @return -1 when none is stored
     */
    public static long getOptInTimestamp() {
        return getLong(KEY_OPT_IN_TIMESTAMP, -1L);
    }

    public static void setOptInTimestamp(long timestamp) {
        putLong(KEY_OPT_IN_TIMESTAMP, timestamp);
    }

    // ---- message upload

    public static StoreState loadStoreState() {
        SharedPreferences p = getPreferences();
        StoreState state = new StoreState();
        state.sequence = p.getInt(KEY_MESSAGE_NUMBER, 0);
        state.successes = p.getInt(KEY_MESSAGES_SUCCESS, 0);
        state.failures = p.getInt(KEY_MESSAGES_FAILED, 0);
        state.dropped = p.getInt(KEY_MESSAGES_DROPPED, 0);
        return state;
    }

    /**
     * Writes both in one commit; a null argument is skipped.
     */
    public static void saveStoreState(StoreState state, UsageTrace usage) {
        if (state == null && usage == null) {
            return;
        }
        SharedPreferences.Editor edit = getPreferences().edit();
        if (state != null) {
            edit.putInt(KEY_MESSAGE_NUMBER, state.sequence);
            edit.putInt(KEY_MESSAGES_SUCCESS, state.successes);
            edit.putInt(KEY_MESSAGES_FAILED, state.failures);
            edit.putInt(KEY_MESSAGES_DROPPED, state.dropped);
        }
        if (usage != null) {
            edit.putLong(KEY_USAGE_START, usage.startTime);
            edit.putInt(KEY_USAGE_SECONDS, usage.accumulatedSeconds);
            edit.putInt(KEY_USAGE_SESSIONS, usage.activeSessions);
            edit.putInt(KEY_USAGE_PM, usage.pmCount);
            edit.putInt(KEY_USAGE_DRS, usage.drsCount);
        }
        edit.commit();
    }

    public static int getRebootCount() {
        return getInt(KEY_REBOOT_NUMBER, 0);
    }

    public static void setRebootCount(int count) {
        putInt(KEY_REBOOT_NUMBER, count);
    }

    // ---- limits (JSON arrays, "" when none)

    public static String getDataLimitsJson() {
        return getString(KEY_DATA_LIMITS, "");
    }

    public static void setDataLimitsJson(String json) {
        putString(KEY_DATA_LIMITS, json);
    }

    public static String getCallLimitsJson() {
        return getString(KEY_CALL_LIMITS, "");
    }

    public static void setCallLimitsJson(String json) {
        putString(KEY_CALL_LIMITS, json);
    }

    public static String getSmsLimitsJson() {
        return getString(KEY_SMS_LIMITS, "");
    }

    public static void setSmsLimitsJson(String json) {
        putString(KEY_SMS_LIMITS, json);
    }

    // ---- speed test counters

    public static int getCountA() {
        return getInt(KEY_ST_COUNT_A, 0);
    }

    public static void setCountA(int value) {
        putInt(KEY_ST_COUNT_A, value);
    }

    public static int getCountB() {
        return getInt(KEY_ST_COUNT_B, 0);
    }

    public static void setCountB(int value) {
        putInt(KEY_ST_COUNT_B, value);
    }

    public static long getLastDate() {
        return getLong(KEY_ST_LAST_DATE, 0L);
    }

    public static void setLastDate(long timestamp) {
        putLong(KEY_ST_LAST_DATE, timestamp);
    }

    public static int getDailyA() {
        return getInt(KEY_ST_DAILY_A, 0);
    }

    public static void setDailyA(int value) {
        putInt(KEY_ST_DAILY_A, value);
    }

    public static int getDailyB() {
        return getInt(KEY_ST_DAILY_B, 0);
    }

    public static void setDailyB(int value) {
        putInt(KEY_ST_DAILY_B, value);
    }

    public static int getLastDay() {
        return getInt(KEY_ST_LAST_DAY, -1);
    }

    public static void setLastDay(int day) {
        putInt(KEY_ST_LAST_DAY, day);
    }

    public static long getLastDownloadThroughput() {
        return getLong(KEY_ST_LAST_DL_THROUGHPUT, 0L);
    }

    public static void setLastDownloadThroughput(long value) {
        putLong(KEY_ST_LAST_DL_THROUGHPUT, value);
    }

    public static long getLastDownloadTime() {
        return getLong(KEY_ST_LAST_DL_TIME, 0L);
    }

    public static void setLastDownloadTime(long value) {
        putLong(KEY_ST_LAST_DL_TIME, value);
    }

    // ---- router prefixes ("" when none)

    public static String getEasyboxPrefixes() {
        return getString(KEY_ROUTER_EASYBOX, "");
    }

    public static void setEasyboxPrefixes(String prefixes) {
        putString(KEY_ROUTER_EASYBOX, prefixes);
    }

    public static String getFritzboxPrefixes() {
        return getString(KEY_ROUTER_FRITZBOX, "");
    }

    public static void setFritzboxPrefixes(String prefixes) {
        putString(KEY_ROUTER_FRITZBOX, prefixes);
    }

    // ---- traces

    /**
     * @return the '#'-separated names, null when none are stored
     */
    public static String getInterfaceNames() {
        return getString(KEY_TETHERING_INTERFACES, null);
    }

    public static void saveInterfaceNames(String names) {
        putString(KEY_TETHERING_INTERFACES, names);
    }

    public static long getBatteryTraceStoreTime() {
        return getLong(KEY_BATTERY_STORE_TIME, 0L);
    }

    public static void setBatteryTraceStoreTime(long timestamp) {
        putLong(KEY_BATTERY_STORE_TIME, timestamp);
    }

    public static long getLastCallEnd() {
        return getLong(KEY_LAST_CALL_END, -1L);
    }

    public static String getLastMsisdn() {
        return getString(KEY_LAST_CALL_MSISDN, null);
    }

    public static int getLastCallDuration() {
        return getInt(KEY_LAST_CALL_DURATION, 0);
    }

    public static void setLastCallDuration(int duration) {
        putInt(KEY_LAST_CALL_DURATION, duration);
    }

    /**
     * The current time while no sample was saved: the first sample after install has no earlier
     * one to credit time from.
     */
    public static long getLastRatSaveTime() {
        return getLong(KEY_RAT_SAVE_TIME, SystemInfo.getCurrentTimestamp());
    }

    public static void setLastRatSaveTime(long timestamp) {
        putLong(KEY_RAT_SAVE_TIME, timestamp);
    }

    public static int getLastRatType() {
        return getInt(KEY_RAT_TYPE, 0);
    }

    public static void setLastRatType(int type) {
        putInt(KEY_RAT_TYPE, type);
    }

    public static long getServiceOffTime() {
        return getLong(KEY_SERVICE_OFF_TIME, -1L);
    }

    public static void setServiceOffTime(long timestamp) {
        putLong(KEY_SERVICE_OFF_TIME, timestamp);
    }

    /**
     * @param defaultNow returned when no baseline is stored yet
     */
    public static long loadRxBaseline(long defaultNow) {
        return loadBaseline(KEY_APPUSAGE_RX_BASELINE, defaultNow);
    }

    public static long loadTxBaseline(long defaultNow) {
        return loadBaseline(KEY_APPUSAGE_TX_BASELINE, defaultNow);
    }

    public static void saveRxBaseline(long timestamp) {
        putLong(KEY_APPUSAGE_RX_BASELINE, timestamp);
    }

    public static void saveTxBaseline(long timestamp) {
        putLong(KEY_APPUSAGE_TX_BASELINE, timestamp);
    }

    private static long loadBaseline(String key, long defaultNow) {
        return getLong(key, defaultNow);
    }

    // ---- flags that may be unset (null)

    public static Boolean getShowAllApps() {
        return getBooleanOrNull(KEY_SHOW_ALL_APPS);
    }

    public static Boolean getPassiveLocationDisabled() {
        return getBooleanOrNull(KEY_PASSIVE_LOCATION_DISABLED);
    }

    public static Boolean getUsageStatsAllowed() {
        return getBooleanOrNull(KEY_USAGE_STATS_ALLOWED);
    }

    public static void setUsageStatsAllowed(boolean allowed) {
        getPreferences().edit().putBoolean(KEY_USAGE_STATS_ALLOWED, allowed).commit();
    }

    private static Boolean getBooleanOrNull(String key) {
        SharedPreferences p = getPreferences();
        return p.contains(key) ? Boolean.valueOf(p.getBoolean(key, false)) : null;
    }

    // ---- settings

    public static String getPersonalizationStates() {
        return getString(KEY_PERSONALIZATION, null);
    }

    public static void setPersonalizationStates(String states) {
        putString(KEY_PERSONALIZATION, states);
    }

    public static void setLastRequestTime(long timestamp) {
        putLong(KEY_QUALITY_REQUEST_TIME, timestamp);
    }

    public static void setHomeBssid(String bssid) {
        putString(KEY_BSSID_HOME, bssid);
    }

    public static void setWorkBssid(String bssid) {
        putString(KEY_BSSID_WORK, bssid);
    }

    public static void setHomeLocationState(int state) {
        putInt(KEY_LOCATION_HOME, state);
    }

    public static void setWorkLocationState(int state) {
        putInt(KEY_LOCATION_WORK, state);
    }

    private static void putInt(String key, int value) {
        getPreferences().edit().putInt(key, value).commit();
    }

    private static void putLong(String key, long value) {
        getPreferences().edit().putLong(key, value).commit();
    }

    private static void putString(String key, String value) {
        getPreferences().edit().putString(key, value).commit();
    }
}
