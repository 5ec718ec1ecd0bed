package com.tm.usage;

import com.tm.util.dataplan.DataPlanManager;

/**
 * Hands the middle generation's screens the usage period of the active data plan.
 */
public final class UsageStatsHolder {

	private static final UsageStatsHolder INSTANCE = new UsageStatsHolder();

	private UsageStatsHolder() {
	}

	public static UsageStatsHolder getInstance() {
		return INSTANCE;
	}

	public UsageInfo getUsageInfo() {
		return new UsageInfo(DataPlanManager.getInstance().getActivePlan());
	}
}
