package com.tm.monitoring;

import com.tm.prefs.local.LocalPreferences;
import com.tm.util.ToolsTraffic;

/** The SMS counts of the oldest engine: totals since the last reset and those of the set period. */
public final class TMSms {

	public int inSMSTotal;
	public int outSMSTotal;

	/**
	 * Sent ([0]) and received ([1]) SMS in the period the SMS aggregation setting chooses: the day
	 * (mode 2 of ToolsTraffic.getNumOfSMS) or the billing month (mode 0), as the call values do.
	 */
	public static int[] getSMSValuesForPeriod() {
		if (LocalPreferences.getSMSAggregationPeriod().equals(LocalPreferences.SmsAggPeriod_DAY)) {
			return ToolsTraffic.getNumOfSMS(2);
		}
		return ToolsTraffic.getNumOfSMS(0);
	}
}
