package com.tm.usage;

/**
 * The periods the usage details can show, in the order of the array usage_periods.
 */
public enum UsagePeriod {
    DAY, WEEK, MONTH, YEAR, BILLING_CYCLE;

    /**
     * @param index position in the array usage_periods
     */
    public static UsagePeriod fromIndex(int index) {
        return values()[index];
    }

    /**
     * @param ordinal a period's ordinal, as an intent carries it
     */
    public static UsagePeriod fromOrdinal(int ordinal) {
        return values()[ordinal];
    }
}
