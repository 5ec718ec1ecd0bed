package com.tm.util.notification;

import android.content.SharedPreferences;

import com.tm.PreferenceStore;
import com.tm.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

/**
 * Utility class for storing alarm sound setting.
 */
public final class AlarmSoundUtils {

	/**
	 * Updates notification alarm sound settings
	 *
	 * @param alarms Mapping (limitId, isAlarmSoundEnabled)
	 */
	public static synchronized void updateAlarmSounds(Map<Long, Boolean> alarms) {
		// Clearing must run before saveAlarmKeys, because clearing reads the previously stored id
		// list. Reversing the order would lose the old ids and leave their entries behind.
		clearStoredAlarms();
		saveAlarmKeys(new ArrayList<>(alarms.keySet()));
		saveAlarmStates(alarms);
		Logger.log("TM.NotificationAlarmUtils", "updated alarm sound states");
	}

	private static boolean saveAlarmStates(Map<Long, Boolean> alarms) {
		final SharedPreferences.Editor editor = PreferenceStore.getPrefs().edit();
		for (Map.Entry<Long, Boolean> alarm : alarms.entrySet()) {
			editor.putBoolean(getAlarmKey(alarm.getKey()), alarm.getValue());
		}
		return editor.commit();
	}

	private static void saveAlarmKeys(List<Long> alarmIds) {
		// All keys should be stored, regardless of its enabled/disabled state, so their settings can be easily cleared
		PreferenceStore.setAlarmIds(buildKeyList(alarmIds));
	}

	private static boolean clearStoredAlarms() {
		final List<String> storedAlarmIds = parseKeyList(PreferenceStore.getAlarmIds());
		if(storedAlarmIds.isEmpty()) {
			return true;
		} else {
			final SharedPreferences.Editor editor = PreferenceStore.getPrefs().edit();
			for(String key : storedAlarmIds) {
				// The prefix must match getAlarmKey.
				editor.remove("KEY_ALARM_" + key);
			}
			return editor.commit();
		}
	}

	/**
	 * Returns the alarm state of the specified alarm id.
	 *
	 * @param limitId The limit identifier
	 * @return {@code true} if the alarm is enabled, {@code false} otherwise
	 */
	public static synchronized boolean isAlarmSoundEnabled(long limitId) {
		// A limit without a stored entry counts as disabled.
		return PreferenceStore.getPrefs().getBoolean(getAlarmKey(limitId), false);
	}

	private static String buildKeyList(List<Long> limitIds) {
		// For example, ids [5, 12] give "5#12", and an empty list gives "". The capacity allows 19
		// digits per id.
		final StringBuilder builder = new StringBuilder(limitIds.size() * ("KEY_ALARM_".length() + 19 + 1 )); //Appropriated size: Key.length() + Long.MAX_VALUE.length() + 1 delimiter
		for (int i = 0; i < limitIds.size(); i++) {
			builder.append(Long.toString(limitIds.get(i)));
			if (i < limitIds.size() - 1) {
				builder.append("#");
			}
		}
		Logger.log("TM.NotificationAlarmUtils", builder.toString());
		return builder.toString();
	}

	/**
	 *
	 * @param s {@link String} list of ids separated by '#'
	 * @return Corresponding alarm ids
	 */
	private static List<String> parseKeyList(String s) {
		// "5#12" splits into ["5", "12"]. Values stay strings and are appended to the key prefix
		// unchanged.
		if (s.isEmpty()) {
			return Collections.emptyList();
		} else {
			try {
				return Arrays.asList(s.split("#"));
			} catch (NullPointerException | PatternSyntaxException e) {
				Logger.logError("TM.NotificationAlarmUtils", e.getMessage());
				return Collections.emptyList();
			}
		}
	}

	private static String getAlarmKey(long limitId) {
		return "KEY_ALARM_" + Long.toString(limitId);
	}

}
