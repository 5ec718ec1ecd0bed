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

	public UsageSnapshot getDataSnapshot() {
		return new UsageSnapshot(new UsageInfo(DataPlanManager.getInstance().getMobileDataPlan()), false);
	}

	public UsageSnapshot getRoamingDataSnapshot() {
		return new UsageSnapshot(new UsageInfo(DataPlanManager.getInstance().getRoamingDataPlan()), true);
	}

	public UsageSnapshot getCallSnapshot() {
		return new UsageSnapshot(new UsageInfo(DataPlanManager.getInstance().getMobileTrafficPlan()), false);
	}

	public UsageSnapshot getRoamingCallSnapshot() {
		return new UsageSnapshot(new UsageInfo(DataPlanManager.getInstance().getRoamingTrafficPlan()), true);
	}

	public UsageSnapshot getSmsSnapshot() {
		return new UsageSnapshot(new UsageInfo(DataPlanManager.getInstance().getMobileQuotaPlan()), false);
	}

	public UsageSnapshot getRoamingSmsSnapshot() {
		return new UsageSnapshot(new UsageInfo(DataPlanManager.getInstance().getRoamingQuotaPlan()), true);
	}
}
