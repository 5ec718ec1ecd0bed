package com.tm.usage;

import com.tm.limit.CallLimit;
import com.tm.limit.Limit;
import com.tm.monitoring.MonitoringManager;
import com.tm.util.TimeFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * The middle generation's view of the usage limits: the voice limit is the engine's first call
 * limit. Its periods are numbered month 0, week 1, day 2, custom 3 and undefined 4.
 */
public class UsageTracker {

    public static final int PERIOD_MONTH = 0;
    public static final int PERIOD_WEEK = 1;
    public static final int PERIOD_DAY = 2;
    public static final int PERIOD_CUSTOM = 3;
    public static final int PERIOD_UNDEFINED = 4;

    private static final UsageTracker instance = new UsageTracker();

    private final VoiceConfig voiceConfig = new VoiceConfig();

    public static UsageTracker getInstance() {
        return instance;
    }

    public VoiceConfig getVoiceConfig() {
        return voiceConfig;
    }

    public int getDefaultPeriod() {
        return PERIOD_MONTH;
    }

    /**
     * The voice limit in minutes and its period.
     */
    public static class VoiceConfig {

        public int getPeriod() {
            final CallLimit limit = read();
            if (limit == null) {
                return PERIOD_UNDEFINED;
            }
            switch (limit.getPeriod()) {
                case MONTH:
                    return PERIOD_MONTH;
                case WEEK:
                    return PERIOD_WEEK;
                case NUMBER_OF_DAYS:
                    return limit.getDurationDays() == 1 ? PERIOD_DAY : PERIOD_CUSTOM;
                default:
                    return PERIOD_UNDEFINED;
            }
        }

        public void setPeriod(int period) {
            final CallLimit limit = edit();
            final Limit.Period[] periods = { Limit.Period.MONTH, Limit.Period.WEEK,
                    Limit.Period.NUMBER_OF_DAYS, Limit.Period.NUMBER_OF_DAYS, Limit.Period.DISABLED };
            limit.setPeriod(periods[period]);
            if (period == PERIOD_DAY) {
                limit.setNumDays(1);
            }
            save(limit);
        }

        public long getMinutes() {
            final CallLimit limit = read();
            return limit == null ? 0 : Math.max(limit.getLimit(), 0);
        }

        public void setMinutes(long minutes) {
            final CallLimit limit = edit();
            limit.setLimit(minutes);
            save(limit);
        }

        private static CallLimit read() {
            final MonitoringManager manager = MonitoringManager.getInstance();
            final List<CallLimit> limits = manager == null ? null : manager.getCallLimits();
            return limits == null || limits.isEmpty() ? null : limits.get(0);
        }

        private static CallLimit edit() {
            final CallLimit limit = read();
            if (limit != null) {
                return limit;
            }
            final CallLimit created = new CallLimit();
            created.setStartTime(TimeFormat.getPeriodStart(1, Limit.Period.MONTH, 31));
            return created;
        }

        private static void save(CallLimit limit) {
            final MonitoringManager manager = MonitoringManager.getInstance();
            if (manager == null) {
                return;
            }
            final List<CallLimit> limits = new ArrayList<>(manager.getCallLimits());
            if (limits.isEmpty()) {
                limits.add(limit);
            } else {
                limits.set(0, limit);
            }
            manager.setCallLimits(limits);
        }
    }
}
