/*
 * Wraps the system ActivityManager behind ActivityManagerAccess, fetching the service on first use
 * and caching it. When the service cannot be obtained, each query returns a neutral value instead:
 * an empty list, an empty MemoryInfo array or false.
 */
package com.tm.platform;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;

import java.util.ArrayList;
import java.util.List;

public class ActivityManagerWrapper implements com.tm.platform.api.ActivityManagerAccess {

    private Context context;
    private ActivityManager activityManager;

    /**
     * Package-private; ServiceLocatorBuilder creates it with the context it is building for.
     */
    ActivityManagerWrapper(Context context) {
        this.context = context;
    }

    private ActivityManager getActivityManager() {
        if (activityManager == null) {
            activityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
        }

        return activityManager;
    }

    @Override
    public List<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum) {
        if (getActivityManager() != null) {
            // Reads the field directly because the getActivityManager call in the condition has
            // just filled it.
            return activityManager.getRunningServices(maxNum);
        }

        return new ArrayList<>();
    }

    @Override
    public Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        if (getActivityManager() != null) {
            return activityManager.getProcessMemoryInfo(pids);
        }

        return new Debug.MemoryInfo[0];
    }

    @Override
    public List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() {
        if (getActivityManager() != null) {
            return activityManager.getRunningAppProcesses();
        }

        return new ArrayList<>();
    }

    @Override
    public List<ActivityManager.RecentTaskInfo> getRecentTasks(int maxNum, int flags) {
        if (getActivityManager() != null) {
            return activityManager.getRecentTasks(maxNum, flags);
        }

        return new ArrayList<>();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public boolean isLowRamDevice() {
        // The SDK check comes before the call because isLowRamDevice exists only from KitKat on;
        // older platforms report false.
        return getActivityManager() != null
                && ServiceLocator.getSdkVersion() >= Build.VERSION_CODES.KITKAT && activityManager.isLowRamDevice();
    }

    @Override
    public boolean isRunningInTestHarness() {
        // The static call needs no instance, yet this still reports false whenever the service
        // lookup fails.
        return getActivityManager() != null && ActivityManager.isRunningInTestHarness();
    }

    @Override
    public boolean isUserAMonkey() {
        return getActivityManager() != null && ActivityManager.isUserAMonkey();
    }
}
