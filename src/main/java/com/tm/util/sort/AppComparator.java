/*
 * Orders AppTraffic entries according to the SortMode given at construction. ALPHABETIC compares
 * names without regard to case. The other modes compare traffic totals so that larger totals sort
 * first.
 */
package com.tm.util.sort;

import com.tm.traffic2.AppTraffic;

import java.util.Comparator;

public class AppComparator implements Comparator<AppTraffic> {

    public enum SortMode {
        WIFI_AND_MOBILE,
        MOBILE,
        WIFI,
        ALPHABETIC
    }

    private final SortMode mode;

    public AppComparator(SortMode mode) {
        this.mode = mode;
    }

    @Override
    public int compare(AppTraffic a1, AppTraffic a2) {
        return compareByMode(a1, a2);
    }

    @SuppressWarnings("Duplicates")
    public int compareByMode(AppTraffic a1, AppTraffic a2) {
        long a1Data;
        long a2Data;

        // WIFI compares getBackgroundTotal, MOBILE compares getForegroundTotal, and
        // WIFI_AND_MOBILE compares the sum of both.
        switch (mode) {
            case ALPHABETIC:
                return a1.getName().compareToIgnoreCase(a2.getName());

            case WIFI_AND_MOBILE:
                a1Data = a1.getForegroundTotal() + a1.getBackgroundTotal();
                a2Data = a2.getForegroundTotal() + a2.getBackgroundTotal();
                break;

            case WIFI:
                a1Data = a1.getBackgroundTotal();
                a2Data = a2.getBackgroundTotal();
                break;

            case MOBILE:
                a1Data = a1.getForegroundTotal();
                a2Data = a2.getForegroundTotal();
                break;

            default:
                a1Data = a2Data = 0L;
                break;
        }

        // Compares explicitly instead of subtracting, which could overflow an int result; for
        // example, totals of 500 and 800 return 1, so the 800 entry sorts first.
        if (a2Data > a1Data) {
            return 1;
        }

        return (a2Data < a1Data) ? -1 : 0;
    }
}
