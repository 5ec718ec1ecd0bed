package com.tm.util;

import java.util.Locale;

/**
 * Durations as the engineering screens show them.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Whole seconds as h:mm:ss, or m:ss below an hour; 125.4 gives "2:05".
     */
    public static String formatSeconds(double seconds) {
        long total = (long) seconds;
        long hours = total / 3600;
        long minutes = total / 60 % 60;
        long secs = total % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * Seconds as hh:mm; 0 and below give "00:00".
     */
    public static String formatDuration(double seconds) {
        return Tools.formattedDuration2(seconds);
    }
}
