/*
 * Extrapolates total usage from rows of [timestamp, amount]. It averages the amounts of the rows
 * up to now and multiplies by the total number of rows.
 */
package com.tm.util.dataplan;

import android.support.annotation.NonNull;

import java.util.Calendar;
import java.util.Date;

public class DataUsageCalculator {

    public static long projectUsage(@NonNull long[][] usageHistory) {
        int currentIndex = 0;
        long sum = 0;

        Date today = Calendar.getInstance().getTime();
        long now = today.getTime();

        for (int i = 0; i < usageHistory.length; i++) {
            long date = usageHistory[i][0];
            // Stops at the first future timestamp, so the rows are expected in ascending time
            // order.
            if (date > now) {
                break;
            }
            sum += usageHistory[i][1];
            currentIndex = i;
        }

        // Yields 0 when at most the first row lies in the past.
        if (currentIndex > 0) {
            // Example: 30 rows, 11 past summing 550, currentIndex 10: 550 / 11 * 30 = 1500.
            return Math.round(((double) sum / (currentIndex + 1)) * usageHistory.length);
        }
        return 0;
    }

}
