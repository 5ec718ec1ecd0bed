package com.tm.traffic;

import android.support.annotation.NonNull;

import com.tm.system.SystemInfo;
import com.tm.traffic2.TrafficCounters;
import com.tm.util.DataStore;
import com.tm.util.DayBucketer;
import com.tm.util.DbSerializable;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

/**
 * Traffic totals for one location type, keyed by day of year (1 to 366) with no year. Pruning to a
 * 90-day window keeps days of different years from sharing a key.
 */
public class DayTrafficStore implements DbSerializable {

    private TreeMap<Integer, TrafficCounters> dailyTraffic = new TreeMap<>();
    private final LocationTraffic.LocationType owner;
    private final Calendar calendar = new GregorianCalendar();

    @NonNull
    private TreeMap<Integer, TrafficCounters> dailyTrafficCopy = new TreeMap<>();

    DayTrafficStore(LocationTraffic.LocationType owner) {
        this.owner = owner;
    }

    /**
     * update the daily traffic statistic (rx and tx bytes)
     *
     * @param ts      timestamp of the traffic in milliseconds
     * @param traffic counters to add to the day of the timestamp
     */
    public void addTraffic(long ts, TrafficCounters traffic) {
        calendar.setTimeInMillis(ts);

        Integer key = calendar.get(Calendar.DAY_OF_YEAR);
        TrafficCounters count = dailyTraffic.get(key);
        if (count == null) {
            TrafficCounters cnt = new TrafficCounters();
            // Counters are added into a fresh object, so the caller's object is not itself stored
            // in the map.
            cnt.add(traffic);

            //create a key with TreeMap, can be sorted by using subMap etc APIs.
            dailyTraffic.put(key, cnt);
        } else
            count.add(traffic);
    }

    public TreeMap<Integer, TrafficCounters> getDailyTraffic() {
        return dailyTraffic;
    }

    public void clearDailyTraffic() {
        dailyTraffic.clear();
    }

    /**
     * Removes the days if out of the period range
     */
    public void removeOutOfRangeDays() {
        // get the current timestamp
        calendar.setTimeInMillis(SystemInfo.getCurrentTimestamp());

        // define the period of time that will be kept
        final int historyMin = 60; // days back
        // The kept window runs from 60 days ago to 30 days ahead of today.
        final int historyMax = 90; // days forward from the start date
        // go back 60 days
        calendar.add(Calendar.DAY_OF_YEAR, -historyMin);
        // set the key with start date
        int startDate = calendar.get(Calendar.DAY_OF_YEAR);
        // go forward to the end date
        calendar.add(Calendar.DAY_OF_YEAR, historyMax);
        int endDate = calendar.get(Calendar.DAY_OF_YEAR);

        Set<Integer> toBeRemovedKeys = new HashSet<>();

        // startDate is always at least 1, so this really tests endDate > startDate. Example: today
        // being day 100 gives start 40 and end 130, so keys below 40 and from 130 up are dropped.
        // Today being day 20 after a 365-day year gives start 325 and end 50, so keys 50 to 324
        // are dropped.
        if (startDate > 0 && endDate > startDate) {
            // range within one year: drop the days before and after it
            toBeRemovedKeys.addAll(dailyTraffic.headMap(startDate).keySet());
            toBeRemovedKeys.addAll(dailyTraffic.tailMap(endDate).keySet());
        } else
            // range crosses the year end: drop the days in between
            toBeRemovedKeys.addAll(dailyTraffic.subMap(endDate, startDate).keySet());

        // Keys are collected first because removing through the map while iterating one of its
        // views throws ConcurrentModificationException.
        Iterator<Integer> ko = toBeRemovedKeys.iterator();
        while (ko.hasNext()) dailyTraffic.remove(ko.next());
    }

    public TreeMap<Long, TrafficCounters> getTrafficBetween(final long start, final long end) {
        return DayBucketer.dailyStatsBetween(dailyTraffic, start, end);
    }

    /**
     * Prunes, then snapshots the counters for writeToDb; commit clears the snapshot. The expected
     * order is isReady, writeToDb, commit.
     */
    @Override
    public boolean isReady() {
        removeOutOfRangeDays();
        dailyTrafficCopy.clear();

        for (Integer k : dailyTraffic.keySet()) {
            TrafficCounters c = new TrafficCounters();
            c.copyFrom(dailyTraffic.get(k));
            dailyTrafficCopy.put(k, c);
        }

        return true;
    }

    @Override
    public void writeToDb(@NonNull DataStore dataStore) {
        dataStore.saveTotalTrafficByType(dailyTrafficCopy, owner);
    }

    @Override
    public void commit() {
        dailyTrafficCopy.clear();
    }

    @Override
    public String getTag() {
        return "RO.LocationTraffic";
    }

}
