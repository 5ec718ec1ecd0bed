package com.tm.platform.api;

import android.app.usage.NetworkStats;
import android.os.RemoteException;

/**
 * Queries on the network stats service.
 */
public interface NetStatsSource {

    NetworkStats queryDetails(int networkType, String subscriberId, long startTime, long endTime) throws RemoteException;

    NetworkStats querySummary(int networkType, String subscriberId, long startTime, long endTime) throws RemoteException;
}
