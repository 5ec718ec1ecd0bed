/*
 * Sends the user to the system usage-access settings screen, then polls on the main thread every
 * 400 ms until the core library reports the access granted. At that point it starts
 * targetActivity. The activity is held weakly, so polling ends silently once the activity has been
 * garbage-collected. Until then, RetryTask reposts itself through scheduleRetry.
 */
package com.tm.permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.ixvoza.netperform.NetPerformContext;

import java.lang.ref.WeakReference;

public class UsageAccessLauncher {

    private final WeakReference<Activity> activityRef;
    private final Class<? extends Activity> targetActivity;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * A single shared Runnable, so removeCallbacks in scheduleRetry can find and drop an earlier
     * post of it.
     */
    private RetryTask retryTask = new RetryTask();

    public UsageAccessLauncher(Activity activity,
            Class<? extends Activity> targetActivity) {
        this.activityRef = new WeakReference<>(activity);
        this.targetActivity = targetActivity;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void requestUsageAccess() {
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activityRef.get().startActivity(intent);
        scheduleRetry();
    }

    // Polls until usage access has been granted
    private void scheduleRetry() {
        // Posts the same Runnable again, dropping any pending post so only one polling chain
        // runs.
        mainHandler.removeCallbacks(retryTask);
        // Waits 400 ms between checks and runs them on the main looper, whatever thread called
        // requestUsageAccess.
        mainHandler.postDelayed(retryTask, 400);
    }

    public static boolean isUsageAccessGranted() {
        return !NetPerformContext.Permissions.isUsageAccessPermissionRequired();
    }

    private class RetryTask implements Runnable {
        @Override
        public void run() {
            Context context = activityRef.get();
            if (context == null) {
                Log.d("UAPermissionCheck", "context was null!");
                return;
            }
            boolean isGranted = isUsageAccessGranted();
            if (isGranted) {
                Intent intent = new Intent(context, targetActivity);
                // CLEAR_TOP brings an already running targetActivity forward and closes the
                // activities above it, instead of stacking another copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
            else {
                scheduleRetry();
            }
        }
    }
}
