package com.tm.appusage;

import com.tm.fragments.UsagePeriod;

/**
 * The periods of the middle generation's app usage: the current billing period of the data plan
 * (its "month") and today.
 */
public enum PeriodType {
	CURRENTMONTH(UsagePeriod.Period.BILLING_CYCLE),
	TODAY(UsagePeriod.Period.TODAY);

	private final UsagePeriod.TimeRange range;

	PeriodType(UsagePeriod.TimeRange range) {
		this.range = range;
	}

	/**
	 * The period of a middle usage period number: 2 is today, the others (month, week, a number
	 * of days) the data plan's period.
	 */
	public static PeriodType of(int period) {
		return period == 2 ? TODAY : CURRENTMONTH;
	}

	public long getStart() {
		return range.getStart();
	}

	public long getEnd() {
		return range.getEnd();
	}
}
