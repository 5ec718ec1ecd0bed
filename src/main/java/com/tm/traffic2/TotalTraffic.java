/*
 * Keeps per-day traffic totals keyed by day of year: recordToday pulls today's and yesterday's
 * totals from the UsageTracker, and getTraffic sums the stored days that fall in a date range.
 * Every stored day triggers a trim that drops days outside a window around the current date. For
 * persistence, isReady refreshes the two days and copies every entry into a snapshot, writeToDb
 * saves that snapshot, and commit empties it, so those calls are meant to run in that order.
 * restore loads stored days back into the live map.
 */
package com.tm.traffic2;

import android.support.annotation.NonNull;

import com.tm.system.SystemInfo;
import com.tm.util.DataStore;
import com.tm.util.DayBucketer;
import com.tm.util.DbSerializable;
import com.tm.util.Logger;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * TotalTraffic: deals with providing totals for a given date range.
 *
 */
public class TotalTraffic implements DbSerializable {

    private static final int MAX_DAYS = 60;
    private static final int EXTRA_DAYS = 30;

    /**
     * One calendar is reused and reset by every method that does date math, so its value before
     * any call means nothing.
     */
    private final Calendar c = new GregorianCalendar();
    private final ConcurrentSkipListMap<Integer, TrafficCounters> dailyTraffic = new ConcurrentSkipListMap<>();
    @NonNull
    private TreeMap<Integer, TrafficCounters> snapshot = new TreeMap<>();
    private final UsageTracker source;

    public TotalTraffic(UsageTracker source) {
        this.source = source;
    }

    public void recordToday() {
        c.setTimeInMillis(SystemInfo.getCurrentTimestamp());
        TrafficCounters t = source.getTotalsFor(c);
        // Record today
        putDay(c.get(Calendar.DAY_OF_YEAR), t.rxForeground, t.rxBackground, t.txForeground, t.txBackground);

        // The calendar is reset before stepping back a day because the trim run by putDay has
        // moved it.
        c.setTimeInMillis(SystemInfo.getCurrentTimestamp());
        c.add(Calendar.DAY_OF_YEAR, -1);
        t = source.getTotalsFor(c);
        // Record yesterday
        putDay(c.get(Calendar.DAY_OF_YEAR), t.rxForeground, t.rxBackground, t.txForeground, t.txBackground);
    }

    public TrafficCounters getTraffic(long rangeStart, long rangeEnd) {

        TrafficCounters traf = new TrafficCounters();
        Set<Integer> days = keysInRange(dailyTraffic, rangeStart, rangeEnd, c);
        if (days != null) {
            for (Integer day : days) {
                traf.add(dailyTraffic.get(day));
            }
        }

        return traf;
    }

    /**
     * Only the day of year of each timestamp is used, so a range from Dec 30 to Jan 2 of a
     * non-leap year gives start 364 and end 2, which keysInDays handles as a wrap.
     */
    private static Set<Integer> keysInRange(ConcurrentSkipListMap<Integer, TrafficCounters> dayMap, long rangeStart,
                                            long rangeEnd, Calendar cal) {

        cal.setTimeInMillis(rangeStart);
        int startDay = cal.get(Calendar.DAY_OF_YEAR);
        cal.setTimeInMillis(rangeEnd);
        return keysInDays(dayMap, startDay, cal.get(Calendar.DAY_OF_YEAR));
    }

    private static Set<Integer> keysInDays(ConcurrentSkipListMap<Integer, TrafficCounters> dayMap, int startDay, int endDay) {
        Set<Integer> days = null;
        // subMap's upper bound is exclusive, hence endDay + 1 to include the end day.
        if (startDay <= endDay) {
            days = dayMap.subMap(startDay, endDay + 1).keySet();
        } else {
            // For start 364 and end 2 this collects days 1 and 2 plus days 364 to 366.
            days = new HashSet<>();
            // gap over end of year
            days.addAll(dayMap.headMap(endDay + 1).keySet());
            days.addAll(dayMap.tailMap(startDay).keySet());
        }
        return days;
    }

    TreeMap<Long, TrafficCounters> getTrafficMap(long rangeStart, long rangeEnd) {
        return DayBucketer.dailyStatsBetween(dailyTraffic, rangeStart, rangeEnd);
    }

    /**
     * Stores the counters of the given day of the year and trims old days.
     */
    private void putDay(Integer day, long rxForeground, long rxBackground, long txForeground, long txBackground) {
        final TrafficCounters t = new TrafficCounters();
        t.rxForeground = rxForeground;
        t.rxBackground = rxBackground;
        t.txForeground = txForeground;
        t.txBackground = txBackground;
        dailyTraffic.put(day, t);
        trimOldDays();
    }

    public void clear() {
        dailyTraffic.clear();
    }

    /**
     * Removes all days outside the range from 60 days ago to 30 days ahead.
     */
    private void trimOldDays() {
        // On day 100 head is 40 and tail is 130, so days below 40 and from 130 up are removed. On
        // day 20 head falls in the previous year (325) and tail is 50, so the else branch removes
        // days 50 to 324.
        c.setTimeInMillis(SystemInfo.getCurrentTimestamp());
        c.add(Calendar.DAY_OF_YEAR, -MAX_DAYS);
        int head = c.get(Calendar.DAY_OF_YEAR);
        c.add(Calendar.DAY_OF_YEAR, EXTRA_DAYS * 3); // day wrap
        int tail = c.get(Calendar.DAY_OF_YEAR);

        Set<Integer> oldDays = new HashSet<>();
        if (head > 0 && tail > head) {
            oldDays.addAll(dailyTraffic.headMap(head).keySet());
            oldDays.addAll(dailyTraffic.tailMap(tail).keySet());
        } else {
            oldDays.addAll(dailyTraffic.subMap(tail, head).keySet());
        }

        for (Integer d : oldDays) {
            dailyTraffic.remove(d);
        }
    }

    @Override
    public void writeToDb(@NonNull final DataStore db) {
        // The snapshot is empty unless isReady has run since the last commit.
        db.saveTotalTraffic(snapshot);
    }

    @Override
    public boolean isReady() {
        recordToday();
        snapshot.clear();
        synchronized (dailyTraffic) {
            for (Integer day : dailyTraffic.keySet()) {
                // Each day is copied into a new object so later updates to the live map do not
                // change what writeToDb saves.
                final TrafficCounters t = new TrafficCounters();
                t.copyFrom(dailyTraffic.get(day));
                snapshot.put(day, t);
            }
        }
        return true;
    }

    @Override
    public void commit() {
        snapshot.clear();
    }

    @Override
    public String getTag() {
        return "RO.TotalTraffic";
    }

    public void restore(DataStore db) {
        try {
            // Days are loaded into the live map in place. Any exception is only logged, and the
            // map keeps whatever was loaded before the failure.
            db.loadTotalTraffic(dailyTraffic);
        } catch (Exception e) {
            Logger.log("RO.TotalTraffic", e, "restore from database: TotalTraffic.deserialize");
        }
    }
}
