package com.tm.monitoring;

import com.tm.network.NetworkTypes;

import java.util.EnumMap;

/**
 * Time spent per network class on one day, in milliseconds.
 */
public class DailyTrafficSummary {
    private final EnumMap<NetworkTypes.NetworkClass, Long> durations = new EnumMap<>(NetworkTypes.NetworkClass.class);

    public void addDuration(NetworkTypes.NetworkClass networkClass, long durationMs) {
        Long current = durations.get(networkClass);
        durations.put(networkClass, current == null ? durationMs : current + durationMs);
    }

    public long getDuration(NetworkTypes.NetworkClass networkClass) {
        Long current = durations.get(networkClass);
        return current == null ? 0 : current;
    }
}
