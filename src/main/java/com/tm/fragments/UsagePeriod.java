/*
 * Defines time windows in milliseconds, each Period giving an inclusive start and end. The
 * fixed-length windows count back from the end of today, and the billing cycle comes from the
 * active data plan.
 */
package com.tm.fragments;

import com.tm.limit.Limit;
import com.tm.util.TimeFormat;
import com.tm.util.dataplan.DataPlanManager;

public interface UsagePeriod {
    interface TimeRange {
        long getStart();

        long getEnd();
    }

    enum Period implements TimeRange {
        TODAY {
            @Override
            public long getStart() {
                // Start is the end minus one day plus 1 ms, so both ends are inclusive and the
                // window spans exactly 86400000 ms.
                return getEnd() - 86400000L + 1L;
            }

            @Override
            public long getEnd() {
                return TimeFormat.getEndOfToday();
            }
        },
        YESTERDAY {
            @Override
            public long getStart() {
                return getEnd() - 86400000L + 1L;
            }

            @Override
            public long getEnd() {
                // Same one-day span, shifted back by one day.
                return TimeFormat.getEndOfToday() - 86400000L;
            }
        },
        LAST_7 {
            @Override
            public long getStart() {
                // 604800000 ms is 7 days, with the same inclusive-end rule.
                return getEnd() - 604800000L + 1L;
            }

            @Override
            public long getEnd() {
                return TimeFormat.getEndOfToday();
            }
        },
        LAST_30 {
            @Override
            public long getStart() {
                // 2592000000 ms is 30 days.
                return getEnd() - 2592000000L + 1L;
            }

            @Override
            public long getEnd() {
                return TimeFormat.getEndOfToday();
            }
        },
        BILLING_CYCLE {
            @Override
            public long getStart() {
                // Without an active plan, both start and end are 0.
                Limit activePlan = DataPlanManager.getInstance().getActivePlan();
                return activePlan != null ? activePlan.getStartTime() : 0L;
            }

            @Override
            public long getEnd() {
                Limit activePlan = DataPlanManager.getInstance().getActivePlan();
                return activePlan != null ? activePlan.getEndTime() : 0L;
            }
        };
    }
}
