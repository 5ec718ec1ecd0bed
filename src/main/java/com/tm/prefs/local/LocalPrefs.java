package com.tm.prefs.local;

import com.tm.storage.prefs.Prefs;
import com.tm.storage.prefs.PrefsEditor;

/**
 * The app's own settings of the middle generation, kept in the core's preferences.
 */
public final class LocalPrefs {

	private static final String KEY_SPEEDTEST_WEBSITE = "KEY_SPEEDTEST_WEBSITE";

	private static final String KEY_SPEEDTEST_TRIGGER = "KEY_SPEEDTEST_TRIGGER";

	private static final String KEY_ICON_STYLE = "KEY_ICON_STYLE";

	private static final String KEY_WIDGET_ADDED = "KEY_WIDGET_ADDED_";

	private static final String KEY_WIDGET_ADDED_TIME = "KEY_WIDGET_ADDED_TIME_";

	private LocalPrefs() {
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
		final PrefsEditor editor = new PrefsEditor();
		editor.putInt(KEY_WIDGET_ADDED + widget, added ? 1 : 0);
		editor.commit();
	}

	private static void setWidgetAddedTime(String widget, long time) {
		final PrefsEditor editor = new PrefsEditor();
		editor.putLong(KEY_WIDGET_ADDED_TIME + widget, time);
		editor.commit();
	}
}
