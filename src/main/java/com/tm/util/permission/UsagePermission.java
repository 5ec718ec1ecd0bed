package com.tm.util.permission;

import android.app.Activity;
import android.content.Context;

import com.tm.permission.UsageAccessLauncher;

/**
 * Usage access as the permission screens handle it, through {@link UsageAccessLauncher}.
 */
public final class UsagePermission {

    private UsagePermission() {
    }

    public static boolean isGranted(Context context) {
        return UsageAccessLauncher.isUsageAccessGranted();
    }

    /**
     * Opens the usage access settings; once access is granted, the activity is brought back.
     */
    public static void openSettings(Activity activity) {
        new UsageAccessLauncher(activity, activity.getClass()).requestUsageAccess();
    }
}
