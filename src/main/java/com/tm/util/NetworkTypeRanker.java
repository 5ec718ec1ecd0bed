package com.tm.util;

import android.support.annotation.Nullable;

import com.tm.network.NetworkTypes.NetworkType;
import com.tm.network.probe.NetworkState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkTypeRanker {

    /* Rank table. Keys: network type, value: rank.*/
    private static final Map<NetworkType, Integer>
            rankByType = new HashMap<>(20);

    static {
        rankByType.put(NetworkType.UNKNOWN, -1);
        rankByType.put(NetworkType.GSM, 0);
        rankByType.put(NetworkType.GPRS, 1);
        rankByType.put(NetworkType.IDEN, 2);
        rankByType.put(NetworkType.EDGE, 2);
        rankByType.put(NetworkType.TD_SCDMA, 3);
        rankByType.put(NetworkType.UMTS, 3);
        rankByType.put(NetworkType.CDMA, 3);
        rankByType.put(NetworkType.RTT, 4);
        rankByType.put(NetworkType.EVDO_0, 5);
        rankByType.put(NetworkType.EVDO_A, 6);
        rankByType.put(NetworkType.EVDO_B, 7);
        rankByType.put(NetworkType.HSPA, 8);
        rankByType.put(NetworkType.HSDPA, 8);
        rankByType.put(NetworkType.HSUPA, 8);
        rankByType.put(NetworkType.EHRPD, 10);
        rankByType.put(NetworkType.HSPAP, 9);
        rankByType.put(NetworkType.LTE, 11);
        rankByType.put(NetworkType.IWLAN, 12);
        rankByType.put(NetworkType.LTE_CA, 13);
    }

    /**
     * Try to find best available network (based on the ranking table above)
     * if WIFI connection found - this will be the returned value
     *
     * @param history a list of collected network states
     * @return <code>NetworkState</code>
     */
    @Nullable
    public static NetworkState selectBest(List<NetworkState> history) {
        //Prefer WiFi
        for (NetworkState networkState : history) {
            // The first such state wins outright, whatever mobile states precede it.
            if (networkState.getConnectionType() == 1) {
                return networkState;
            }
        }

        //Find the most powerful mobile connection
        NetworkState selected = null;
        // Starts at -1 with a strict comparison, so states ranked -1 are never chosen. An empty or
        // all-unknown history gives null, and on ties the earliest state is kept.
        int highestRank = -1;
        for (NetworkState state : history) {
            NetworkType currentType = NetworkType.fromValue(state.getCellId());
            int currentRank = rankOf(currentType);
            if (currentRank > highestRank) {
                selected = state;
                highestRank = currentRank;
            }
        }
        return selected;
    }

    /**
     * A null type is not a key, so it also ranks -1.
     */
    private static int rankOf(final NetworkType networkType) {
        if (rankByType.containsKey(networkType))
            return rankByType.get(networkType);
        else
            return -1;
    }
}
