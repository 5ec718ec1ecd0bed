package com.tm.usage;

/**
 * The usage period of one kind of usage, numbered as the middle generation numbers it.
 */
public class UsageSnapshot {

    public final int period;

    public final boolean roaming;

    UsageSnapshot(UsageInfo info, boolean roaming) {
        this.period = info.getPeriod();
        this.roaming = roaming;
    }
}
