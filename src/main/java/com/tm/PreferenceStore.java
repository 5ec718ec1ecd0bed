/*
 * Keeps the app's view and behaviour settings as static typed accessors over one SharedPreferences
 * file, "tm_view_prefs", opened in private mode through CoreMediator's context on each call. Each
 * public getter hands its key and a per-key default to a private read helper, and each setter goes
 * through a write helper that stores the value and commits it with apply(). Other classes, such as
 * the crash handler and listener setup in AbstractTMApp, use these values directly, so the key
 * strings are the stored format.
 */
package com.tm;

import android.content.Context;
import android.content.SharedPreferences;

import com.tm.monitoring.CoreMediator;

public class PreferenceStore {

    /**
     * Each key string equals its constant name. Changing a string, including the spelling of
     * KEY_WIZZARD_SHOW, leaves values saved under the old key unread.
     */
    private static final String KEY_SW_TIME_VIEW_STATE = "KEY_SW_TIME_VIEW_STATE";
    private static final String KEY_SW_USAGE_VIEW_STATE = "KEY_SW_USAGE_VIEW_STATE";
    private static final String KEY_SW_ALARM_VIEW_STATE = "KEY_SW_ALARM_VIEW_STATE";
    private static final String KEY_RATING_COUNT = "KEY_RATING_COUNT";

    private static final String KEY_RATING_DONE = "KEY_RATING_DONE";
    private static final String KEY_WIZZARD_SHOW = "KEY_WIZZARD_SHOW";
    private static final String KEY_SHOW_WHATS_NEW = "KEY_SHOW_WHATS_NEW";

    private static final String KEY_DEBUG_MODE = "KEY_DEBUG_MODE";

    private static final String KEY_ALARM_IDS = "KEY_ALARM_IDS";

    private static final String KEY_APP_THEME = "KEY_APP_THEME";
    private static final String KEY_WIDGET_THEME = "KEY_WIDGET_THEME";
    private static final String KEY_SPEED_NOTIFICATION = "KEY_SPEED_NOTIFICATION";
    private static final String KEY_APP_OPTIMIZATION_REQUEST_COUNT = "KEY_APP_OPTIMIZATION_REQUEST_COUNT";

    private static final String KEY_ST_MOBILE_WARN = "KEY_ST_MOBILE_WARN";
    private static final String KEY_VT_MOBILE_WARN = "KEY_VT_MOBILE_WARN";
    private static final String KEY_LIMIT_PRIMARY = "KEY_LIMIT_PRIMARY";
    private static final String KEY_SHOW_TMPLUS_ADS = "KEY_SHOW_TMPLUS_ADS";

    private static final String KEY_APP_CRASH_COUNT = "KEY_APP_CRASH_COUNT";

    private static final String KEY_FIRST_APP_START = "KEY_FIRST_APP_START";

    public static boolean getTimeViewState() {
        return readBoolean(KEY_SW_TIME_VIEW_STATE, false);
    }

    public static void setTimeViewState(boolean timeViewState) {
        writeBoolean(KEY_SW_TIME_VIEW_STATE, timeViewState);
    }

    public static boolean getUsageViewState() {
        return readBoolean(KEY_SW_USAGE_VIEW_STATE, false);
    }

    public static void setUsageViewState(boolean usageViewState) {
        writeBoolean(KEY_SW_USAGE_VIEW_STATE, usageViewState);
    }

    public static boolean getAlarmViewState() {
        return readBoolean(KEY_SW_ALARM_VIEW_STATE, false);
    }

    public static void setAlarmViewState(boolean alarmViewState) {
        writeBoolean(KEY_SW_ALARM_VIEW_STATE, alarmViewState);
    }

    public static int incrementRatingCount() {
        // A fresh store starts at 2, so the first call writes and returns 3. After
        // resetRatingCount, the next call returns 1.
        int ratingCount = readInt(KEY_RATING_COUNT, 2);
        writeInt(KEY_RATING_COUNT, ++ratingCount);
        return ratingCount;
    }

    public static void resetRatingCount() {
        writeInt(KEY_RATING_COUNT, 0);
    }

    public static boolean isRatingDone() {
        return readBoolean(KEY_RATING_DONE, false);
    }

    public static void setRatingDone(boolean ratingDone) {
        writeBoolean(KEY_RATING_DONE, ratingDone);
    }

    public static boolean getWizardShow() {
        return readBoolean(KEY_WIZZARD_SHOW, false);
    }

    public static void setWizardShow(boolean wizardShow) {
        writeBoolean(KEY_WIZZARD_SHOW, wizardShow);
    }

    public static boolean getShowWhatsNew() {
        return readBoolean(KEY_SHOW_WHATS_NEW, false);
    }

    public static void setShowWhatsNew(boolean ratingDone) {
        writeBoolean(KEY_SHOW_WHATS_NEW, ratingDone);
    }

    public static void setDebugMode(boolean debugMode) {
        writeBoolean(KEY_DEBUG_MODE, debugMode);
    }

    public static boolean getDebugMode() {
        return readBoolean(KEY_DEBUG_MODE, false);
    }

    public static void setAlarmIds(String alarmIds) {
        writeString(KEY_ALARM_IDS, alarmIds);
    }

    public static String getAlarmIds() {
        return readString(KEY_ALARM_IDS, "");
    }

    public static void setAppTheme(String appTheme) {
        writeString(KEY_APP_THEME, appTheme);
    }

    public static void setWidgetTheme(String widgetTheme) {
        writeString(KEY_WIDGET_THEME, widgetTheme);
    }

    public static String getWidgetTheme() {
        // Themes are stored as strings, and both theme getters fall back to "0" when nothing is
        // saved.
        return readString(KEY_WIDGET_THEME, "0");
    }

    public static String getAppTheme() {
        return readString(KEY_APP_THEME, "0");
    }

    public static boolean getSpeedNotification() {
        // Read by AbstractTMApp.registerListeners during onCreate, so a changed value takes effect
        // the next time that runs.
        return readBoolean(KEY_SPEED_NOTIFICATION, false);
    }

    public static int incrementAppOptimizationRequestCount() {
        // Starts from 0, so the first call returns 1 and each later call adds one.
        int count = readInt(KEY_APP_OPTIMIZATION_REQUEST_COUNT, 0);
        writeInt(KEY_APP_OPTIMIZATION_REQUEST_COUNT, ++count);
        return count;
    }


    public static void resetAppOptimizationRequestCount() {
        writeInt(KEY_APP_OPTIMIZATION_REQUEST_COUNT, 0);
    }

    public static void setStMobileWarn(boolean visible) {
        writeBoolean(KEY_ST_MOBILE_WARN, visible);
    }

    public static boolean getStMobileWarn() {
        // Defaults to true, so this flag reads as set until setStMobileWarn(false) is stored.
        return readBoolean(KEY_ST_MOBILE_WARN, true);
    }
    public static void setVtMobileWarn(boolean visible) {
        writeBoolean(KEY_VT_MOBILE_WARN, visible);
    }

    public static boolean getVtMobileWarn() {
        return readBoolean(KEY_VT_MOBILE_WARN, true);
    }

    public static void setLimitPrimary(long limit) {
        writeLong(KEY_LIMIT_PRIMARY, limit);
    }

    public static long getLimitPrimary() {
        // Returns 0 when no limit has been saved.
        return readLong(KEY_LIMIT_PRIMARY, 0);
    }

    public static void setShowTmplusAds(boolean show) {
        writeBoolean(KEY_SHOW_TMPLUS_ADS, show);
    }

    public static boolean getShowTmplusAds() {
        // Like the warning flags, defaults to true until false is stored.
        return readBoolean(KEY_SHOW_TMPLUS_ADS, true);
    }



    public static void setAppCrashCount(int count) {
        writeInt(KEY_APP_CRASH_COUNT, count);
    }

    public static int getAppCrashCount() {
        // Read and incremented by the crash handler in AbstractTMApp; the default of 0 makes the
        // first crash count 1.
        return readInt(KEY_APP_CRASH_COUNT, 0);
    }

    public static boolean getFirstAppStart() {
        // Defaults to true, so reads return true until setFirstAppStart(false) is written.
        return readBoolean(KEY_FIRST_APP_START, true);
    }

    public static void setFirstAppStart(boolean firstAppStart) {
        writeBoolean(KEY_FIRST_APP_START, firstAppStart);
    }

    private static int readInt(String key, int def) {
        // Returns def when the key is missing. A key stored with another type makes
        // SharedPreferences throw ClassCastException.
        return getPrefs().getInt(key, def);
    }

    private static void writeInt(String key, int value) {
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        // apply() updates the in-memory copy at once, so a following read sees the new value; the
        // disk write happens in the background and reports no errors.
        editor.apply();
    }

    private static boolean readBoolean(String key, boolean def) {
        return getPrefs().getBoolean(key, def);
    }

    private static void writeBoolean(String key, boolean value) {
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    private static String readString(String key, String def) {
        return getPrefs().getString(key, def);
    }

    private static void writeString(String key, String value) {
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    private static long readLong(String key, long def) {
        return getPrefs().getLong(key, def);
    }

    private static void writeLong(String key, long value) {
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static SharedPreferences getPrefs() {
        // getSharedPreferences returns a cached instance for the same name, so looking it up on
        // each call stays cheap. CoreMediator.getContext() must be non-null here.
        return CoreMediator.getContext().getSharedPreferences("tm_view_prefs", Context.MODE_PRIVATE);
    }


}
