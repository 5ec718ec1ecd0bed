/*
 * Runs one-time migration steps when the app moves from an older level to a newer one. The
 * ascending level list maps the starting level to a position, and every later entry is visited in
 * order; only entries 498, 560 and 586 carry work. Entry 498 rebuilds data, call and SMS limits
 * from flat preference keys into limit objects for MonitoringManager and removes the old keys.
 * Entry 560 clears the rating-done flag, and 586 calls DataCollectionToggle and removes a set of
 * preference keys. Failures are reported, not thrown.
 */
package com.tm.util;

import android.content.SharedPreferences;

import com.tm.AppContext;
import com.tm.PreferenceStore;
import com.tm.collection.DataCollectionToggle;
import com.tm.limit.CallLimit;
import com.tm.limit.DataLimit;
import com.tm.limit.Limit;
import com.tm.limit.SmsLimit;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.MonitoringManager;
import com.tm.storage.prefs.Prefs;
import com.tm.storage.prefs.PrefsEditor;

import java.util.ArrayList;
import java.util.List;

public class VersionUpgradeHandler {
	/**
	 * Must stay in ascending order. findVersionIndex returns the last entry at or below a level,
	 * and upgrade runs every entry after it.
	 */
	private final List<Integer> upgradeVersions = new ArrayList<Integer>() {
	};

	/**
	 * A new step needs its level added here, in order, plus a matching case in upgrade.
	 */
	VersionUpgradeHandler() {
		upgradeVersions.add(484);
		upgradeVersions.add(498);
		upgradeVersions.add(500);
		upgradeVersions.add(502);
		upgradeVersions.add(510);
		upgradeVersions.add(514);
		upgradeVersions.add(518);
		upgradeVersions.add(560);
		upgradeVersions.add(576);
		upgradeVersions.add(586);
		upgradeVersions.add(624);
		upgradeVersions.add(664);
		upgradeVersions.add(716);
		upgradeVersions.add(782);
	}

	public void upgrade(int fromLevel, int toLevel) {
		// Equal or falling levels run nothing; toLevel is not used beyond this check, so every
		// step after the starting entry runs whatever its value.
		if (fromLevel < toLevel) {
			try {
				// Example: fromLevel 500 is listed at index 2, so entries 502 to 782 are visited
				// and the 560 and 586 steps run in that order; fromLevel 490 maps to index 0 and
				// also runs the 498 step; fromLevel 782 leaves no entry after it.
				int index = findVersionIndex(fromLevel);
				// -1 (a level above 782) runs nothing.
				if (index >= 0) {
					// Starting at index + 1 skips the starting entry itself, so only steps above
					// it run.
					for (int i = index + 1; i < upgradeVersions.size(); i++) {
						// Cases match by level value, not by position; levels without a case do
						// nothing.
						switch (upgradeVersions.get(i)) {
							case 586:
								resetCollectedData();
								clearNetStatsPreferences();
								break;
							case 498:
								resetAllSettings();
								break;
							case 560:
								PreferenceStore.setRatingDone(false);
								break;
						}
					}
				}
			} catch (Exception e) {
				CoreMediator.reportException(e);
			}
		}
	}

	/**
	 * Returns the index of lowest when it is listed, otherwise the index of the last smaller
	 * entry (0 below every entry), or -1 when lowest exceeds every entry. Example: 600 gives 9
	 * (entry 586), and 490 gives 0 (entry 484). A level between entries counts as the previous entry.
	 */
	int findVersionIndex(int lowest) {
		if (!upgradeVersions.contains(lowest)) {
			for (int i = 0; i < upgradeVersions.size(); i++) {
				// Because lowest is not listed, the first entry at or above it is strictly
				// greater, so i - 1 is the last smaller entry.
				if (lowest <= upgradeVersions.get(i)) {
					return Math.max(i - 1, 0);
				}
			}
			return -1;
		}
		return upgradeVersions.indexOf(lowest);
	}

	private void resetCollectedData() {
		DataCollectionToggle.updateState(AppContext.getContext());
	}

	private void clearNetStatsPreferences() {
        // Removes the keys straight from PreferenceStore's SharedPreferences; absent keys are
        // ignored, and apply updates memory at once and writes to disk in the background.
        SharedPreferences.Editor e = PreferenceStore.getPrefs().edit();
        e.remove("PREF_SET_ENABLE_NET_STATS");
        e.remove("PREFKEY_CALLGEN_CATEGORY");
        e.remove("PREFKEY_DATA_LIMIT_PLAY_SOUND");
        e.remove("PREFKEY_VOICE_LIMIT_PLAY_SOUND");
        e.remove("PREFKEY_SMS_LIMIT_PLAY_SOUND");
        
        e.remove("KEY_NET_STATS_REFRESH_INTERVAL");
        e.remove("KEY_NET_STATS_SELECTION");
         
        e.remove("PREF_SET_ENABLE_AUTO_SPEED");
        e.remove("PREF_SET_ENABLE_CALL_GEN");
        e.remove("KEY_CALL_GEN_STATE");
        e.remove("KEY_CALL_GEN_MT_MSISDN");
        e.remove("KEY_CALL_GEN_MO_MSISDN");
        e.remove("KEY_CALL_GEN_MO_DUR");
        e.remove("KEY_CALL_GEN_MO_INTERVAL");
        e.remove("KEY_SPEEDTEST_TRIGGER");
        e.apply();
	}

	private void resetAllSettings() {
		// One editor collects the removals from all four helpers and is applied once at the end,
		// after every helper has read its old values through Prefs.
		PrefsEditor e = new PrefsEditor();
		removeActivityUsageKeys(e);
		applyDataLimits(e);
		applyVoiceLimits(e);
		applySmsLimits(e);
		e.apply();
	}

	/**
	 * Only removes these keys; nothing from them is carried into new settings.
	 */
	private void removeActivityUsageKeys(PrefsEditor e) {
        // delete activity usage data
        e.remove("KEY_SPEEDTEST_ACTIVITY_USAGE");
        e.remove("KEY_USAGE_ACTIVITY_USAGE");
        e.remove("KEY_QUALITY_ACTIVITY_USAGE");
        e.remove("KEY_DEVICE_ACTIVITY_USAGE");
        e.remove("KEY_TASK_ACTIVITY_USAGE");

		e.remove("KEY_WIDGET_ENABLED_4x1");
		e.remove("KEY_WIDGET_ENABLED_DATA_1x1");
		e.remove("KEY_WIDGET_ENABLED_VOICE_1x1");
		e.remove("KEY_WIDGET_ENABLED_SMS_1x1");

		e.remove("KEY_WIDGET_4x1_INSTALL_TS");
		e.remove("KEY_WIDGET_DATA_1x1_INSTALL_TS");
		e.remove("KEY_WIDGET_VOICE_1x1_INSTALL_TS");
		e.remove("KEY_WIDGET_SMS_1x1_INSTALL_TS");

		e.remove("KEY_SPEED_NOTIFICATION");
		e.remove("KEY_SPEED_NOTIFICATION_INSTALLED_TS");
	}

	/**
	 * Turns each enabled data period into a DataLimit. Month and week start from their stored
	 * start day, 1 if unset. The daily limit starts at the start of today and spans one day. The
	 * custom limit spans PREF_NUMBERDAY_CUSTOM days, 30 if unset. A missing limit amount becomes
	 * 0, and all four share one warning value, -1 if unset.
	 */
	private void applyDataLimits(PrefsEditor e) {
        List<DataLimit> limitList = new ArrayList<>();
		if (Prefs.readBoolean("PREF_TRAFFICLIMIT_MONTH_ENABLED", false)) {
		    DataLimit limit = new DataLimit();
			limit.setPeriod(Limit.Period.MONTH);
			limit.setStartTime(TimeFormat.getPeriodStart(Prefs.readInt("PREF_STARTDAY_MONTH", 1), Limit.Period.MONTH, 31));
			limit.setLimit(Prefs.readLong("PREF_TRAFFICLIMIT_MONTH", 0));
			limit.setWarnPercent(Prefs.readInt("KEY_PRIOR_WARNING_LIMIT_DATA", -1));
			limitList.add(limit);
		}
		if (Prefs.readBoolean("PREF_TRAFFICLIMIT_DAY_ENABLED", false)) {
            DataLimit limit = new DataLimit();
			limit.setPeriod(Limit.Period.NUMBER_OF_DAYS);
			limit.setStartTime(DateHelper.getStartOfDay(System.currentTimeMillis()));
			limit.setNumDays(1);
			limit.setLimit(Prefs.readLong("PREF_TRAFFICLIMIT_DAY", 0));
			limit.setWarnPercent(Prefs.readInt("KEY_PRIOR_WARNING_LIMIT_DATA", -1));
            limitList.add(limit);
		}
		if (Prefs.readBoolean("PREF_TRAFFICLIMIT_WEEK_ENABLED", false)) {
            DataLimit limit = new DataLimit();
			limit.setPeriod(Limit.Period.WEEK);
			limit.setStartTime(TimeFormat.getPeriodStart(Prefs.readInt("PREF_STARTDAY_WEEK", 1), Limit.Period.WEEK, 7));
			limit.setLimit(Prefs.readLong("PREF_TRAFFICLIMIT_WEEK", 0));
			limit.setWarnPercent(Prefs.readInt("KEY_PRIOR_WARNING_LIMIT_DATA", -1));
            limitList.add(limit);
		}
		if (Prefs.readBoolean("PREF_TRAFFICLIMIT_CUSTOM_ENABLED", false)) {
            DataLimit limit = new DataLimit();
			limit.setPeriod(Limit.Period.NUMBER_OF_DAYS);
			limit.setStartTime(TimeFormat.getPeriodStart(Prefs.readInt("PREF_STARTDAY_CUSTOM", 1), Limit.Period.NUMBER_OF_DAYS, 30));
			limit.setNumDays(Prefs.readInt("PREF_NUMBERDAY_CUSTOM", 30));
			limit.setLimit(Prefs.readLong("PREF_TRAFFICLIMIT_CUSTOM", 0));
			limit.setWarnPercent(Prefs.readInt("KEY_PRIOR_WARNING_LIMIT_DATA", -1));
            limitList.add(limit);
		}
		// The list reaches MonitoringManager only when it has entries and an instance exists; the
		// keys below are removed either way.
		if(!limitList.isEmpty()) {
			MonitoringManager mgr = MonitoringManager.getInstance();
			if(mgr != null) {
				mgr.setDataLimits(limitList);
			}
		}

		// Reached flags and timestamps are removed along with the settings; they are never read
		// into the new limits.
		e.remove("PREF_STARTDAY_MONTH");
		e.remove("PREF_TRAFFICLIMIT_MONTH");
		e.remove("PREF_TRAFFICLIMIT_MONTH_ENABLED");
		e.remove("PREF_TRAFFICLIMIT_MONTH_REACHED");
		e.remove("PREF_TRAFFICLIMIT_MONTH_TIMESTAMP");
		e.remove("PREF_TRAFFICLIMIT_DAY");
		e.remove("PREF_TRAFFICLIMIT_DAY_ENABLED");
		e.remove("PREF_TRAFFICLIMIT_DAY_REACHED");
		e.remove("PREF_TRAFFICLIMIT_DAY_TIMESTAMP");
		e.remove("PREF_STARTDAY_WEEK");
		e.remove("PREF_TRAFFICLIMIT_WEEK");
		e.remove("PREF_TRAFFICLIMIT_WEEK_ENABLED");
		e.remove("PREF_TRAFFICLIMIT_WEEK_REACHED");
		e.remove("PREF_TRAFFICLIMIT_WEEK_TIMESTAMP");
		e.remove("PREF_STARTDAY_CUSTOM");
		e.remove("PREF_NUMBERDAY_CUSTOM");
		e.remove("PREF_TRAFFICLIMIT_CUSTOM");
		e.remove("PREF_TRAFFICLIMIT_CUSTOM_ENABLED");
		e.remove("PREF_TRAFFICLIMIT_CUSTOM_REACHED");
		e.remove("PREF_TRAFFICLIMIT_CUSTOM_TIMESTAMP");

        e.remove("KEY_PRIOR_WARNING_LIMIT_DATA_ENABLED");
        e.remove("KEY_PRIOR_WARNING_LIMIT_DATA");
	}

    /**
     * Mirrors applyDataLimits for voice, reading the _VOICE start-day and day-count keys and
     * handing the result to setCallLimits.
     */
    private void applyVoiceLimits(PrefsEditor e) {
		List<CallLimit> limitList = new ArrayList<>();
		if (Prefs.readBoolean("PREF_VOICELIMIT_MONTH_ENABLED", false)) {
			CallLimit limit = new CallLimit();
			limit.setPeriod(Limit.Period.MONTH);
			limit.setStartTime(TimeFormat.getPeriodStart(Prefs.readInt("PREF_STARTDAY_MONTH_VOICE", 1), Limit.Period.MONTH, 31));
			limit.setLimit(Prefs.readLong("PREF_VOICELIMIT_MONTH", 0));
			limit.setWarnPercent(Prefs.readInt("KEY_PRIOR_WARNING_LIMIT_VOICE", -1));
			limitList.add(limit);
		}
		if (Prefs.readBoolean("PREF_VOICELIMIT_DAY_ENABLED", false)) {
			CallLimit limit = new CallLimit();
			limit.setPeriod(Limit.Period.NUMBER_OF_DAYS);
			limit.setStartTime(DateHelper.getStartOfDay(System.currentTimeMillis()));
			limit.setNumDays(1);
			limit.setLimit(Prefs.readLong("PREF_VOICELIMIT_DAY", 0));
			limit.setWarnPercent(Prefs.readInt("KEY_PRIOR_WARNING_LIMIT_VOICE", -1));
			limitList.add(limit);
		}
		if (Prefs.readBoolean("PREF_VOICELIMIT_WEEK_ENABLED", false)) {
			CallLimit limit = new CallLimit();
			limit.setPeriod(Limit.Period.WEEK);
			limit.setStartTime(TimeFormat.getPeriodStart(Prefs.readInt("PREF_STARTDAY_WEEK_VOICE", 1), Limit.Period.WEEK, 7));
			limit.setLimit(Prefs.readLong("PREF_VOICELIMIT_WEEK", 0));
			limit.setWarnPercent(Prefs.readInt("KEY_PRIOR_WARNING_LIMIT_VOICE", -1));
			limitList.add(limit);
		}
		if (Prefs.readBoolean("PREF_VOICELIMIT_CUSTOM_ENABLED", false)) {
			CallLimit limit = new CallLimit();
			limit.setPeriod(Limit.Period.NUMBER_OF_DAYS);
			limit.setStartTime(TimeFormat.getPeriodStart(Prefs.readInt("PREF_STARTDAY_CUSTOM_VOICE", 1), Limit.Period.NUMBER_OF_DAYS, 30));
			limit.setNumDays(Prefs.readInt("PREF_NUMBERDAY_CUSTOM_VOICE", 30));
			limit.setLimit(Prefs.readLong("PREF_VOICELIMIT_CUSTOM", 0));
			limit.setWarnPercent(Prefs.readInt("KEY_PRIOR_WARNING_LIMIT_VOICE", -1));
			limitList.add(limit);
		}
		if(!limitList.isEmpty()) {
			MonitoringManager mgr = MonitoringManager.getInstance();
			if(mgr != null) {
				mgr.setCallLimits(limitList);
			}
		}

		// Removes every old voice key, whether or not its limit was handed over.
		e.remove("PREF_STARTDAY_MONTH_VOICE");
		e.remove("PREF_VOICELIMIT_MONTH");
		e.remove("PREF_VOICELIMIT_MONTH_ENABLED");
		e.remove("PREF_VOICELIMIT_MONTH_REACHED");
		e.remove("PREF_VOICELIMIT_MONTH_TIMESTAMP");
		e.remove("PREF_VOICELIMIT_DAY");
		e.remove("PREF_VOICELIMIT_DAY_ENABLED");
		e.remove("PREF_VOICELIMIT_DAY_REACHED");
		e.remove("PREF_VOICELIMIT_DAY_TIMESTAMP");
		e.remove("PREF_STARTDAY_WEEK_VOICE");
		e.remove("PREF_VOICELIMIT_WEEK");
		e.remove("PREF_VOICELIMIT_WEEK_ENABLED");
		e.remove("PREF_VOICELIMIT_WEEK_REACHED");
		e.remove("PREF_VOICELIMIT_WEEK_TIMESTAMP");
		e.remove("PREF_STARTDAY_CUSTOM_VOICE");
		e.remove("PREF_NUMBERDAY_CUSTOM_VOICE");
		e.remove("PREF_VOICELIMIT_CUSTOM");
		e.remove("PREF_VOICELIMIT_CUSTOM_ENABLED");
		e.remove("PREF_VOICELIMIT_CUSTOM_REACHED");
		e.remove("PREF_VOICELIMIT_CUSTOM_TIMESTAMP");

        e.remove("KEY_PRIOR_WARNING_LIMIT_VOICE_ENABLED");
        e.remove("KEY_PRIOR_WARNING_LIMIT_VOICE");
	}

	/**
	 * Mirrors applyDataLimits for SMS, reading the _SMS keys and handing the result to
	 * setSmsLimits.
	 */
	private void applySmsLimits(PrefsEditor e) {
		List<SmsLimit> limitList = new ArrayList<>();
		if (Prefs.readBoolean("PREF_SMSLIMIT_MONTH_ENABLED", false)) {
			SmsLimit limit = new SmsLimit();
			limit.setPeriod(Limit.Period.MONTH);
			limit.setStartTime(TimeFormat.getPeriodStart(Prefs.readInt("PREF_STARTDAY_MONTH_SMS", 1), Limit.Period.MONTH, 31));
			limit.setLimit(Prefs.readLong("PREF_SMSLIMIT_MONTH", 0));
			limit.setWarnPercent(Prefs.readInt("KEY_PRIOR_WARNING_LIMIT_SMS", -1));
			limitList.add(limit);
		}
		if (Prefs.readBoolean("PREF_SMSLIMIT_DAY_ENABLED", false)) {
			SmsLimit limit = new SmsLimit();
			limit.setPeriod(Limit.Period.NUMBER_OF_DAYS);
			limit.setStartTime(DateHelper.getStartOfDay(System.currentTimeMillis()));
			limit.setNumDays(1);
			limit.setLimit(Prefs.readLong("PREF_SMSLIMIT_DAY", 0));
			limit.setWarnPercent(Prefs.readInt("KEY_PRIOR_WARNING_LIMIT_SMS", -1));
			limitList.add(limit);
		}
		if (Prefs.readBoolean("PREF_SMSLIMIT_WEEK_ENABLED", false)) {
			SmsLimit limit = new SmsLimit();
			limit.setPeriod(Limit.Period.WEEK);
			limit.setStartTime(TimeFormat.getPeriodStart(Prefs.readInt("PREF_STARTDAY_WEEK_SMS", 1), Limit.Period.WEEK, 7));
			limit.setLimit(Prefs.readLong("PREF_SMSLIMIT_WEEK", 0));
			limit.setWarnPercent(Prefs.readInt("KEY_PRIOR_WARNING_LIMIT_SMS", -1));
			limitList.add(limit);
		}
		if (Prefs.readBoolean("PREF_SMSLIMIT_CUSTOM_ENABLED", false)) {
			SmsLimit limit = new SmsLimit();
			limit.setPeriod(Limit.Period.NUMBER_OF_DAYS);
			limit.setStartTime(TimeFormat.getPeriodStart(Prefs.readInt("PREF_STARTDAY_CUSTOM_SMS", 1), Limit.Period.NUMBER_OF_DAYS, 30));
			limit.setNumDays(Prefs.readInt("PREF_NUMBERDAY_CUSTOM_SMS", 30));
			limit.setLimit(Prefs.readLong("PREF_SMSLIMIT_CUSTOM", 0));
			limit.setWarnPercent(Prefs.readInt("KEY_PRIOR_WARNING_LIMIT_SMS", -1));
			limitList.add(limit);
		}
		if(!limitList.isEmpty()) {
			MonitoringManager mgr = MonitoringManager.getInstance();
			if(mgr != null) {
				mgr.setSmsLimits(limitList);
			}
		}

		// Removes every old SMS key, whether or not its limit was handed over.
		e.remove("PREF_STARTDAY_MONTH_SMS");
		e.remove("PREF_SMSLIMIT_MONTH");
		e.remove("PREF_SMSLIMIT_MONTH_ENABLED");
		e.remove("PREF_SMSLIMIT_MONTH_REACHED");
		e.remove("PREF_SMSLIMIT_MONTH_TIMESTAMP");
		e.remove("PREF_SMSLIMIT_DAY");
		e.remove("PREF_SMSLIMIT_DAY_ENABLED");
		e.remove("PREF_SMSLIMIT_DAY_REACHED");
		e.remove("PREF_SMSLIMIT_DAY_TIMESTAMP");
		e.remove("PREF_STARTDAY_WEEK_SMS");
		e.remove("PREF_SMSLIMIT_WEEK");
		e.remove("PREF_SMSLIMIT_WEEK_ENABLED");
		e.remove("PREF_SMSLIMIT_WEEK_REACHED");
		e.remove("PREF_SMSLIMIT_WEEK_TIMESTAMP");
		e.remove("PREF_STARTDAY_CUSTOM_SMS");
		e.remove("PREF_NUMBERDAY_CUSTOM_SMS");
		e.remove("PREF_SMSLIMIT_CUSTOM");
		e.remove("PREF_SMSLIMIT_CUSTOM_ENABLED");
		e.remove("PREF_SMSLIMIT_CUSTOM_REACHED");
		e.remove("PREF_SMSLIMIT_CUSTOM_TIMESTAMP");

        e.remove("KEY_PRIOR_WARNING_LIMIT_SMS_ENABLED");
        e.remove("KEY_PRIOR_WARNING_LIMIT_SMS");
	}

}
