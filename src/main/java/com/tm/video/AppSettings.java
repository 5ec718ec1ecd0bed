package com.tm.video;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.tm.AbstractTMApp;

/**
 * Settings of the video test, kept in the default shared preferences.
 */
final class AppSettings {

    private static final String KEY_VIDEO_EVENTS = "video_events_enabled";
    private static final String KEY_VIDEO_QUALITY = "video_quality_code";

    private AppSettings() {
    }

    private static SharedPreferences prefs() {
        Context context = AbstractTMApp.getAppContext();
        return context != null ? PreferenceManager.getDefaultSharedPreferences(context) : null;
    }

    /**
     * Whether the stream query events reach the listener; off by default.
     */
    static boolean isVideoEventsEnabled() {
        SharedPreferences prefs = prefs();
        return prefs != null && prefs.getBoolean(KEY_VIDEO_EVENTS, false);
    }

    /**
     * A VideoSpeedTest.VideoQuality code; -1 (UNKNOWN) leaves the choice to the player.
     */
    static int getVideoQualityCode() {
        SharedPreferences prefs = prefs();
        return prefs != null ? prefs.getInt(KEY_VIDEO_QUALITY, -1) : -1;
    }
}
