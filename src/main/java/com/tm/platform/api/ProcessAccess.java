package com.tm.platform.api;

import android.app.usage.UsageStats;

import java.util.List;

/**
 * Queries on the usage stats service.
 */
public interface ProcessAccess {

    List<UsageStats> queryUsageStats(int intervalType, long beginTime, long endTime);
}
