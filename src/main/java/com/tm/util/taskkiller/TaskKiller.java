/*
 * Scans running app processes on a background thread and can end chosen ones through
 * ActivityManager.killBackgroundProcesses. scanRunningTasks starts an AsyncTask. Its
 * doInBackground builds ProcessInfo items and sums their memory, and its onPostExecute reports
 * through TaskKillCallback, either as a failure or as counts followed by the list. killTasks takes
 * such ProcessInfo items, works out a package name for each one and asks the system to kill it.
 */
package com.tm.util.taskkiller;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.tm.system.SystemInfo;
import com.tm.ui.ProcessInfo;
import com.tm.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class TaskKiller {
    protected static final String TAG = TaskKiller.class.getCanonicalName();

    public static void scanRunningTasks(final Context context, TaskKillCallback callback) {

        // The task's fields are written in doInBackground and read in onPostExecute, which carries
        // the scan results between the two threads.
        AsyncTask<Object, Integer, Object> task = new AsyncTask<Object, Integer, Object>() {
            ArrayList<ProcessInfo> results = new ArrayList<>();

            TaskKillCallback callback;

            int taskCount = 0;
            long totalMemory = 0;
            long availableMemory = 0;

            boolean failure = false;

            @Override
            protected Object doInBackground(Object... objects) {
                Context ctx = (Context) objects[0];

                // The callback arrives through the execute parameters and is the same object
                // passed in at task.execute.
                callback = (TaskKillCallback) objects[1];

                try {
                    final PackageManager pm = ctx.getPackageManager();
                    ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
                    List<com.tm.util.ProcessInfo> runningAppProcesses = SystemInfo.getRunningApps();
                    totalMemory = 0;

                    // Will be -1 if reading the memory info fails.
                    availableMemory = getAvailableMemory(ctx);

                    for (com.tm.util.ProcessInfo runningAppProcessInfo : runningAppProcesses) {
                        try {
                            if (runningAppProcessInfo != null) {
                                // Uids from 10000 upward are Android application uids, so system
                                // processes are left out. Only processes with background or
                                // service importance count.
                                if ((runningAppProcessInfo.uid >= 10000)
                                        && ((runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND)
                                        || (runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE))) {

                                    ProcessInfo ri = new ProcessInfo(pm, activityManager, runningAppProcessInfo);

                                    results.add(ri);
                                    totalMemory += ri.memoryBytes;
                                }
                            }
                        } catch (Exception e2) {
                            // A failure on one entry is logged and skipped, and the scan goes on
                            // with the next entry.
                            Logger.logError(TAG, e2, "could not create item");
                        }
                        // Kept equal to the number of collected items after each entry.
                        taskCount = results.size();
                    }

                } catch (Exception e) {
                    // A failure outside the per-entry handling marks the whole scan as failed;
                    // items collected before it are then not reported.
                    failure = true;
                    Logger.logError(TAG, e, "could not get entries");
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object usageStats) {
                super.onPostExecute(usageStats);

                if (callback != null) {
                    // A scan that finds no matching processes is reported as failed too. On
                    // success, onScanFinished is called before onTasksListed.
                    if (failure || taskCount == 0) {
                        callback.onScanFailed();
                    } else {
                        callback.onScanFinished(taskCount, totalMemory, availableMemory);
                        callback.onTasksListed(results);
                    }
                }
            }
        };

        task.execute(context, callback);
    }

    /**
     * Returns the system's available memory in bytes, or -1 when the query throws.
     */
    static long getAvailableMemory(Context ctx) {
        try {
            ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(mInfo);

            return mInfo.availMem;

        } catch (Exception e) {
            Logger.logWarning(TAG, e);
        }

        return -1;
    }

    /**
     * Does nothing for a null or empty list, and skips the entry whose pid is this app's own
     * process.
     */
    public static void killTasks(Context ctx, List<ProcessInfo> runningTasks) {
        if (runningTasks == null || runningTasks.isEmpty())
            return;

        for (ProcessInfo runningTask : runningTasks) {
            try {
                if (android.os.Process.myPid() == runningTask.runningInfo.pid) {
                    continue;
                }

                ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);

                String packageName = null;

                // The package name comes from the first of these that works: ApplicationInfo, the
                // first entry of pkgList, the only package registered for the uid, and finally the
                // process name.
                if (runningTask.appInfo != null) {
                    packageName = runningTask.appInfo.packageName;
                } else {
                    Logger.logWarning(TAG, "Task Killer: Could not get package name via ApplicationInfo.");

                    if (runningTask.runningInfo.pkgList != null
                            && runningTask.runningInfo.pkgList.length >= 1) {
                        packageName = runningTask.runningInfo.pkgList[0];
                    } else {
                        final PackageManager pm = ctx.getPackageManager();
                        int uid = runningTask.runningInfo.uid;
                        String[] packages = pm.getPackagesForUid(runningTask.runningInfo.uid);
                        // Zero packages or several packages for the uid give no unique name, so
                        // the process name is used instead.
                        if (packages == null
                                || packages.length != 1) {
                            packageName = runningTask.runningInfo.processName;

                            Logger.logWarning(TAG, "   => did not get unique package name for uid " + uid + ", use process name " + packageName);
                        } else if (packages.length == 1) {
                            packageName = packages[0];
                        }
                    }
                }

                activityManager.killBackgroundProcesses(packageName);

            } catch (Exception e) {
                // A failure on one task is only logged at debug level, and the loop continues with
                // the next task.
                Logger.logDebug(TAG, "Could not kill " + runningTask.appLabel);
            }
        }
    }

    /**
     * Receives the scan results on the main thread from onPostExecute.
     */
    public interface TaskKillCallback {
        void onScanFinished(int taskCount, long totalMemory, long availableMemory);

        void onTasksListed(List<ProcessInfo> tasks);

        void onScanFailed();
    }
}
