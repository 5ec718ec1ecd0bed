package com.tm.platform;

import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.os.Build;
import android.os.RemoteException;

import com.tm.platform.api.NetStatsSource;

/**
 * Fetches the NetworkStatsManager lazily; it exists from API 23 on. Below that, or without the
 * service, queries return null.
 */
@TargetApi(Build.VERSION_CODES.M)
public class PowerWrapper implements NetStatsSource {

    private Context context;
    private NetworkStatsManager networkStatsManager;

    PowerWrapper(Context context) {
        this.context = context;
    }

    private NetworkStatsManager getNetworkStatsManager() {
        if (networkStatsManager == null && ServiceLocator.getSdkVersion() >= Build.VERSION_CODES.M) {
            networkStatsManager = (NetworkStatsManager) context
                    .getSystemService(Context.NETWORK_STATS_SERVICE);
        }

        return networkStatsManager;
    }

    @Override
    public NetworkStats queryDetails(int networkType, String subscriberId, long startTime, long endTime) throws RemoteException {
        if (getNetworkStatsManager() != null) {
            return networkStatsManager.queryDetails(networkType, subscriberId, startTime, endTime);
        }

        return null;
    }

    @Override
    public NetworkStats querySummary(int networkType, String subscriberId, long startTime, long endTime) throws RemoteException {
        if (getNetworkStatsManager() != null) {
            return networkStatsManager.querySummary(networkType, subscriberId, startTime, endTime);
        }

        return null;
    }
}
