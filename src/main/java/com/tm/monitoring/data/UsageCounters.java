/*
 * Holds one direction's SMS counts: home, work and roaming subtotals kept beside a total that
 * includes them; add sums another instance field by field.
 */
package com.tm.monitoring.data;

public class UsageCounters {
    long total = 0;
    long roaming = 0;
    long home = 0;
    long work = 0;

    /**
     * Roaming is part of total, so a total of 10 with roaming 3 gives 7.
     */
    public long getNonRoaming() {
        return total - roaming;
    }

    public long getWork() {
        return work;
    }

    public long getTotal() {
        return total;
    }

    public long getRoaming() {
        return roaming;
    }

    public long getHome() {
        return home;
    }

    public void add(UsageCounters counter) {
        total += counter.total;
        roaming += counter.roaming;
        home += counter.home;
        work += counter.work;
    }
}
