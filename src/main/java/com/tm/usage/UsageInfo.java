package com.tm.usage;

import com.evnedex.tmplus.R;
import com.tm.limit.Limit;
import com.tm.monitoring.CoreMediator;

/**
 * The usage period of the active data plan as the middle generation numbers it: 0 month, 1 week,
 * 3 a number of days (a plan without a period counts as month).
 */
public class UsageInfo {

	private final int period;
	private final int days;

	UsageInfo(Limit plan) {
		final Limit.Period p = plan != null ? plan.getPeriod() : Limit.Period.MONTH;
		period = p == Limit.Period.WEEK ? 1 : p == Limit.Period.NUMBER_OF_DAYS ? 3 : 0;
		days = plan != null ? plan.getDurationDays() : 0;
	}

	public int getPeriod() {
		return period;
	}

	/**
	 * The plan's number of days, for period 3.
	 */
	public int getDays() {
		return days;
	}

	public String getPeriodName() {
		return CoreMediator.getContext().getResources().getStringArray(R.array.evnedex_limit_periods)[period];
	}
}
