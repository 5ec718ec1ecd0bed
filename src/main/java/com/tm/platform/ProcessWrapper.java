package com.tm.platform;

import android.annotation.TargetApi;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

import com.tm.platform.api.ProcessAccess;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the UsageStatsManager lazily; it exists from API 22 on. Below that, or without the
 * service, the result is empty.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
public class ProcessWrapper implements ProcessAccess {

    private Context context;
    private UsageStatsManager usageStatsManager;

    ProcessWrapper(Context context) {
        this.context = context;
    }

    private UsageStatsManager getUsageStatsManager() {
        if (usageStatsManager == null && ServiceLocator.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            usageStatsManager = (UsageStatsManager) context
                    .getSystemService(Context.USAGE_STATS_SERVICE);
        }

        return usageStatsManager;
    }

    @Override
    public List<UsageStats> queryUsageStats(int intervalType, long beginTime, long endTime) {
        if (getUsageStatsManager() != null) {
            List<UsageStats> stats = usageStatsManager.queryUsageStats(intervalType, beginTime, endTime);
            if (stats != null) {
                return stats;
            }
        }

        return new ArrayList<>();
    }
}
