package com.tm.util;

import com.tm.traffic2.TrafficCounters;

import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

public class DayBucketer
{
    /*
     Buckets the usage data into TreeMap of <day start timestamp, traffic counters>.
     The data is split into buckets according to match interval of start and end timestamps.
     If there is usage data missing for a day, an empty counter is generated for that day.
    */
    public static TreeMap<Long, TrafficCounters> dailyStatsBetween(Map<Integer, TrafficCounters> usageMap, long startTimestamp, long endTimestamp) {
        // One entry per local calendar day, from the day holding startTimestamp to the last day
        // starting before endTimestamp. The map is empty if that first day starts at or after
        // endTimestamp.
        TreeMap<Long, TrafficCounters> trafficCountersTreeMap = new TreeMap<>();

        // helper timestamp for current day
        long currentDayStartTimestamp = DateHelper.getStartOfDay(startTimestamp);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(currentDayStartTimestamp);

        while(currentDayStartTimestamp < endTimestamp) {
            // usageMap is keyed by day of year only, so a range crossing a year boundary uses the
            // same keys for both years.
            int currentDay = cal.get(Calendar.DAY_OF_YEAR);
            TrafficCounters counters = usageMap.get(currentDay);
            if(counters == null) {
                // A missing day gets a fresh counter that is not stored back into usageMap.
                counters = new TrafficCounters();
            }
            // add currentDate counters
            trafficCountersTreeMap.put(cal.getTimeInMillis(), counters);
            // move to the next day
            cal.add(Calendar.DAY_OF_YEAR, 1);
            currentDayStartTimestamp = cal.getTimeInMillis();
        }
        return trafficCountersTreeMap;
    }
}
