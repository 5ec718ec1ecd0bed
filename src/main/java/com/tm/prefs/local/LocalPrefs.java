package com.tm.prefs.local;

import android.content.SharedPreferences;

import com.tm.PreferenceStore;
import com.tm.storage.prefs.Prefs;
import com.tm.storage.prefs.PrefsEditor;

/**
 * The app's own settings of the middle generation, kept in the core's preferences.
 */
public final class LocalPrefs {

	private static final String KEY_SPEEDTEST_WEBSITE = "KEY_SPEEDTEST_WEBSITE";

	private static final String KEY_SPEEDTEST_TRIGGER = "KEY_SPEEDTEST_TRIGGER";

	private static final String KEY_SPEED_NOTIFICATION = "KEY_SPEED_NOTIFICATION";

	private static final String KEY_BG_SPEED_ICON_SIZE = "KEY_BG_SPEED_ICON_SIZE";

	private static final String KEY_BG_SPEED_ICON_STYLE = "KEY_BG_SPEED_ICON_STYLE";

	private static final String KEY_BG_SPEED_NOTIFICATION_STYLE = "KEY_BG_SPEED_NOTIFICATION_STYLE";

	private static final String KEY_ICON_STYLE = "KEY_ICON_STYLE";

	private static final String KEY_WIDGET_ADDED = "KEY_WIDGET_ADDED_";

	private static final String KEY_WIDGET_ADDED_TIME = "KEY_WIDGET_ADDED_TIME_";

	private static final String KEY_ENGINEERING_MODE = "KEY_ENABLE_ENGINEERING_MODE";

	private static final String KEY_FRIENDLY_USER_MODE = "KEY_ENABLE_FRIENDLYUSER_MODE";

	private static final String KEY_TAKT_FIRST = "KEY_TAKT_FIRST";

	private static final String KEY_TAKT_NEXT = "KEY_TAKT_NEXT";

	private LocalPrefs() {
	}

	/**
	 * The app's own settings, which the middle settings screen edits.
	 */
	public static SharedPreferences getSharedPrefs() {
		return PreferenceStore.getPrefs();
	}

	public static int getEngineeringValue() {
		return getSharedPrefs().getInt(KEY_ENGINEERING_MODE, 0);
	}

	public static int getEngineeringMode() {
		return getEngineeringValue();
	}

	public static void setEngineeringMode(int value) {
		getSharedPrefs().edit().putInt(KEY_ENGINEERING_MODE, value).apply();
	}

	public static int getFriendlyUserValue() {
		return getSharedPrefs().getInt(KEY_FRIENDLY_USER_MODE, 0);
	}

	public static int getFriendlyUserMode() {
		return getFriendlyUserValue();
	}

	public static void setFriendlyUserMode(int value) {
		getSharedPrefs().edit().putInt(KEY_FRIENDLY_USER_MODE, value).apply();
	}

	/**
	 * The first takt of the call billing in seconds, 0 while none is set.
	 */
	public static int getTaktFirst() {
		return getSharedPrefs().getInt(KEY_TAKT_FIRST, 0);
	}

	public static int getTaktNext() {
		return getSharedPrefs().getInt(KEY_TAKT_NEXT, 0);
	}

	public static int getTakt1() {
		return getTaktFirst();
	}

	public static int getTakt2() {
		return getTaktNext();
	}

	public static void setTakt1(int seconds) {
		getSharedPrefs().edit().putInt(KEY_TAKT_FIRST, seconds).apply();
	}

	public static void setTakt2(int seconds) {
		getSharedPrefs().edit().putInt(KEY_TAKT_NEXT, seconds).apply();
	}

	/**
	 * The web page that the speed test loads, empty until one is chosen.
	 */
	public static String getSpeedtestWebsite() {
		final String website = Prefs.load(KEY_SPEEDTEST_WEBSITE);
		return website != null ? website : "";
	}

	public static void setSpeedtestWebsite(String website) {
		Prefs.save(KEY_SPEEDTEST_WEBSITE, website);
	}

	/**
	 * The speed test trigger in minutes, -1 while none is set.
	 */
	public static int getSpeedtestTriggerValue() {
		return Integer.parseInt(Prefs.getString(KEY_SPEEDTEST_TRIGGER, "-1"));
	}

	public static void setSpeedtestTriggerValue(int minutes) {
		Prefs.save(KEY_SPEEDTEST_TRIGGER, String.valueOf(minutes));
	}

	/**
	 * The background speed notification, the app's setting of that name.
	 */
	public static boolean isSpeedNotificationEnabled() {
		return PreferenceStore.getSpeedNotification();
	}

	public static void setSpeedNotificationEnabled(boolean enabled) {
		PreferenceStore.getPrefs().edit().putBoolean(KEY_SPEED_NOTIFICATION, enabled).apply();
	}

	public static int getIconSizeSelection() {
		return Prefs.getInt(KEY_BG_SPEED_ICON_SIZE, 0);
	}

	public static void setIconSizeSelection(int position) {
		putInt(KEY_BG_SPEED_ICON_SIZE, position);
	}

	public static int getIconStyleSelection() {
		return Prefs.getInt(KEY_BG_SPEED_ICON_STYLE, 0);
	}

	public static void setIconStyleSelection(int position) {
		putInt(KEY_BG_SPEED_ICON_STYLE, position);
	}

	public static int getNotificationStyleSelection() {
		return Prefs.getInt(KEY_BG_SPEED_NOTIFICATION_STYLE, 0);
	}

	public static void setNotificationStyleSelection(int position) {
		putInt(KEY_BG_SPEED_NOTIFICATION_STYLE, position);
	}

	private static void putInt(String key, int value) {
		final PrefsEditor editor = new PrefsEditor();
		editor.putInt(key, value);
		editor.commit();
	}

	/**
	 * The widgets' icon set: "0" the plain icons, any other number the sized ones.
	 */
	public static String getIconStyle() {
		return Prefs.getString(KEY_ICON_STYLE, "0");
	}

	public static boolean wasDataWidgetAdded() {
		return Prefs.getInt(KEY_WIDGET_ADDED + "data", 0) == 1;
	}

	public static void setDataWidgetAdded(boolean added) {
		setWidgetAdded("data", added);
	}

	public static void setDataWidgetAddedTime(long time) {
		setWidgetAddedTime("data", time);
	}

	public static boolean wasSmsWidgetAdded() {
		return Prefs.getInt(KEY_WIDGET_ADDED + "sms", 0) == 1;
	}

	public static void setSmsWidgetAdded(boolean added) {
		setWidgetAdded("sms", added);
	}

	public static void setSmsWidgetAddedTime(long time) {
		setWidgetAddedTime("sms", time);
	}

	public static boolean wasVoiceWidgetAdded() {
		return Prefs.getInt(KEY_WIDGET_ADDED + "voice", 0) == 1;
	}

	public static void setVoiceWidgetAdded(boolean added) {
		setWidgetAdded("voice", added);
	}

	public static void setVoiceWidgetAddedTime(long time) {
		setWidgetAddedTime("voice", time);
	}

	private static void setWidgetAdded(String widget, boolean added) {
		putInt(KEY_WIDGET_ADDED + widget, added ? 1 : 0);
	}

	private static void setWidgetAddedTime(String widget, long time) {
		final PrefsEditor editor = new PrefsEditor();
		editor.putLong(KEY_WIDGET_ADDED_TIME + widget, time);
		editor.commit();
	}
}
