/*
 * Holds one RAT trace bucket: a timestamp, a network type value, a Wi-Fi flag and the time spent
 * in that state. Equality ignores durationMs. A bucket for the same timestamp, type and Wi-Fi
 * state therefore matches an existing one, and accumulate adds its duration into it.
 */
package com.tm.traffic2;

import com.tm.network.NetworkTypes;

public class RatTraceEntry {
    public long timestamp = 0;
    public int ratType = NetworkTypes.NetworkType.UNKNOWN.getValue();
    public boolean wifi = false;
    public long durationMs = 0;


    public NetworkTypes.NetworkClass getRatInfo() {
        return NetworkTypes.getNetworkClass(ratType);
    }


    @Override
    public boolean equals(Object obj) {
        if (obj instanceof RatTraceEntry) {
            RatTraceEntry other = (RatTraceEntry) obj;
            return other.timestamp == this.timestamp && other.ratType == this.ratType && other.wifi == this.wifi;
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + ratType;
        result = 31 * result + (wifi ? 1 : 0);
        return result;
    }

    void accumulate(RatTraceEntry entry) {
        this.durationMs += entry.durationMs;
    }
}
