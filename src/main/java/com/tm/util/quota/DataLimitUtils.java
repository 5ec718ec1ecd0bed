/*
 * Converts data-limit values between user input and internal form. Sizes in MB or GB are parsed to
 * bytes and formatted back. A spinner index is mapped to a LimitPeriod, and a LimitPeriod is
 * mapped to and from the usage mode and day total of a CyclePageProvider.CycleItem.
 */
package com.tm.util.quota;

import com.tm.limit.Limit;
import com.tm.setup.CyclePageProvider;
import com.tm.util.DateHelper;
import com.tm.util.TimeFormat;

public final class DataLimitUtils {

    public enum DataUnit {
        B, KB, MB, GB
    }

    public enum LimitPeriod {
        MONTH, WEEK, DAY, CUSTOM, DISABLED
    }

    /**
     * Parse size value in specified unit to bytes.
     */
    public static long parseSize(String value, DataUnit dataUnit) {
        Long number = 0l;

        try {
            Float floatValue = Float.parseFloat(value);
            switch (dataUnit) {
                case MB:
                    number = Float.valueOf(floatValue * 1024 * 1024).longValue();
                    break;
                case GB:
                    number = Float.valueOf(floatValue * 1024 * 1024 * 1024).longValue();
                    break;
            }
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }

        return number;
    }

    /**
     * Format size in bytes to dataUnit and decimal places.
     */

    public static String formatSize(long size, DataUnit dataUnit) {

        String result = "";

        switch (dataUnit) {
            case MB:
                if (size % (1024 * 1024) != 0)
                    result = Float.toString(size / (1024f * 1024f));
                else
                    result = Long.toString(size / (1024 * 1024));
                break;
            case GB:
                if (size % (1024l * 1024l * 1024l) != 0)
                    result = Float.toString(size / (1024f * 1024f * 1024f));
                else
                    result = Long.toString(size / (1024l * 1024l * 1024l));
                break;
        }

        return result;
    }

    /**
     * DAY and CUSTOM both count days and differ only in the total, 1 or 30. Every other period
     * disables the limit and sets a 30-day span that ends at the start of today.
     */
    public static void applyPeriod(CyclePageProvider.CycleItem item, LimitPeriod period) {
        switch (period) {
            case MONTH: {
                item.setUsage(Limit.Period.MONTH);
                break;
            }
            case WEEK: {
                item.setUsage(Limit.Period.WEEK);
                break;
            }
            case DAY: {
                item.setUsage(Limit.Period.NUMBER_OF_DAYS);
                item.setTotal(1);
                break;
            }
            case CUSTOM: {
                item.setUsage(Limit.Period.NUMBER_OF_DAYS);
                item.setTotal(30);
                break;
            }
            default: {
                item.setUsage(Limit.Period.DISABLED);
                // 30 days in milliseconds before the start of today
                item.setFirstValue(DateHelper.getStartOfDay(System.currentTimeMillis()) - 2592000000L);
                item.setTotal(30);
                break;
            }
        }
    }

    /**
     * Indices 0 to 3 map to MONTH, WEEK, DAY and CUSTOM. Any other index, negative ones included,
     * gives DISABLED.
     */
    public static LimitPeriod periodFromIndex(int index) {
        switch (index) {
            case 0:
                return LimitPeriod.MONTH;
            case 1:
                return LimitPeriod.WEEK;
            case 2:
                return LimitPeriod.DAY;
            case 3:
                return LimitPeriod.CUSTOM;
            default:
                return LimitPeriod.DISABLED;
        }
    }

    /**
     * Reverses applyPeriod. A day-based usage with a total of 1 is DAY, and one with a total above
     * 1 is CUSTOM. A total of 0 or less, or a disabled usage, is DISABLED even when the total is
     * 30.
     */
    public static LimitPeriod periodFor(Limit.Period usage, int total) {
        if (usage == Limit.Period.MONTH)
            return LimitPeriod.MONTH;
        else if (usage == Limit.Period.WEEK)
            return LimitPeriod.WEEK;
        else if (usage != Limit.Period.DISABLED && total == 1)
            return LimitPeriod.DAY;
        else if (usage != Limit.Period.DISABLED && total > 1)
            return LimitPeriod.CUSTOM;
        else
            return LimitPeriod.DISABLED;
    }

    /**
     * Passes the item's usage and total, together with the given first day, to
     * TimeFormat.getPeriodStart.
     */
    public static long getPeriodStart(CyclePageProvider.CycleItem cycleItem, int firstDay) {
        return TimeFormat.getPeriodStart(firstDay, cycleItem.getUsage(), cycleItem.getTotal());
    }

}
