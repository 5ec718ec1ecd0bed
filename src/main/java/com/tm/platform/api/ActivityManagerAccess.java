package com.tm.platform.api;

import android.app.ActivityManager;
import android.os.Debug;

import java.util.List;

public interface ActivityManagerAccess {

    List<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum);

    Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids);

    List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses();

    List<ActivityManager.RecentTaskInfo> getRecentTasks(int maxNum, int flags);

    boolean isLowRamDevice();

    boolean isRunningInTestHarness();

    boolean isUserAMonkey();
}
