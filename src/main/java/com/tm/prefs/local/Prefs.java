package com.tm.prefs.local;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.tm.engineering.callgen.CallMode;
import com.tm.monitoring.CoreMediator;

/**
 * The settings of the engineering screens (automatic speed tests and the call generator), kept in
 * the app's default preferences.
 */
public final class Prefs {

    private static final String KEY_AUTO_SPEEDTEST = "eng.autospeed.enabled";
    private static final String KEY_SPEEDTEST_INTERVAL = "eng.autospeed.interval";
    private static final String KEY_SPEED_TASK = "eng.autospeed.speed";
    private static final String KEY_WEBSITE_TASK = "eng.autospeed.website";
    private static final String KEY_VIDEO_TASK = "eng.autospeed.video";
    private static final String KEY_WEBSITE_PAGE = "eng.autospeed.page";
    private static final String KEY_CALL_MODE = "eng.callgen.mode";
    private static final String KEY_CALL_INTERVAL = "eng.callgen.interval";
    private static final String KEY_CALL_DURATION = "eng.callgen.duration";
    private static final String KEY_OUTGOING_NUMBER = "eng.callgen.number.out";
    private static final String KEY_INCOMING_NUMBER = "eng.callgen.number.in";

    private Prefs() {
    }

    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(CoreMediator.getContext());
    }

    private static void put(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    private static void put(String key, long value) {
        getPreferences().edit().putLong(key, value).apply();
    }

    private static void put(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    public static boolean isAutoSpeedTestEnabled() {
        return getPreferences().getBoolean(KEY_AUTO_SPEEDTEST, false);
    }

    public static void setAutoSpeedTestEnabled(boolean enabled) {
        put(KEY_AUTO_SPEEDTEST, enabled);
    }

    /**
     * Minutes between two automatic speed tests.
     */
    public static int getSpeedTestInterval() {
        return (int) getPreferences().getLong(KEY_SPEEDTEST_INTERVAL, 15L);
    }

    public static void setSpeedTestInterval(int minutes) {
        put(KEY_SPEEDTEST_INTERVAL, minutes);
    }

    public static boolean isSpeedTaskEnabled() {
        return getPreferences().getBoolean(KEY_SPEED_TASK, true);
    }

    public static void setSpeedTaskEnabled(boolean enabled) {
        put(KEY_SPEED_TASK, enabled);
    }

    public static boolean isWebsiteTaskEnabled() {
        return getPreferences().getBoolean(KEY_WEBSITE_TASK, false);
    }

    public static void setWebsiteTaskEnabled(boolean enabled) {
        put(KEY_WEBSITE_TASK, enabled);
    }

    public static boolean isVideoTaskEnabled() {
        return getPreferences().getBoolean(KEY_VIDEO_TASK, false);
    }

    public static void setVideoTaskEnabled(boolean enabled) {
        put(KEY_VIDEO_TASK, enabled);
    }

    /**
     * Row of the website list (R.array.st_pages) that the website test loads.
     */
    public static int getWebsitePage() {
        return (int) getPreferences().getLong(KEY_WEBSITE_PAGE, 0L);
    }

    public static void setWebsitePage(int page) {
        put(KEY_WEBSITE_PAGE, page);
    }

    public static CallMode getCallMode() {
        return CallMode.valueOf(getPreferences().getString(KEY_CALL_MODE, CallMode.OFF.name()));
    }

    public static void setCallMode(CallMode mode) {
        put(KEY_CALL_MODE, mode.name());
    }

    /**
     * Seconds between two automatic calls.
     */
    public static long getCallInterval() {
        return getPreferences().getLong(KEY_CALL_INTERVAL, 300L);
    }

    public static void setCallInterval(long seconds) {
        put(KEY_CALL_INTERVAL, seconds);
    }

    /**
     * Seconds an automatic call lasts.
     */
    public static long getCallDuration() {
        return getPreferences().getLong(KEY_CALL_DURATION, 30L);
    }

    public static void setCallDuration(long seconds) {
        put(KEY_CALL_DURATION, seconds);
    }

    public static String getOutgoingNumber() {
        return getPreferences().getString(KEY_OUTGOING_NUMBER, "");
    }

    public static void setOutgoingNumber(String number) {
        put(KEY_OUTGOING_NUMBER, number);
    }

    public static String getIncomingNumber() {
        return getPreferences().getString(KEY_INCOMING_NUMBER, "");
    }

    public static void setIncomingNumber(String number) {
        put(KEY_INCOMING_NUMBER, number);
    }
}
