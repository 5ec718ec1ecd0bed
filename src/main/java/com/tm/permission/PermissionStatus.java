package com.tm.permission;

import java.util.List;

/**
 * Permission state of the app as the core sees it. Implemented by PermissionChecker.
 */
public interface PermissionStatus {
    boolean isCallLogGranted();

    boolean isPhoneStateGranted();

    boolean isLogsGranted();

    boolean isSmsGranted();

    boolean isUsageStatsGranted();

    boolean isUsageStatsPermitted();

    boolean isNetworkUsageGranted();

    boolean isNetworkUsageEnabled();

    boolean hasRequiredPermissions();

    List<String> listMissingPermissions();

    void appendDetails(StringBuilder builder);

    boolean isManifestComplete();

    void checkManifestPermissions();

    boolean refreshUsageStatsEnabled();

    void initPermissionCache();

    boolean isUsageStatsAllowed(boolean checkFallback);
}
