/*
 * Tracks which Android permissions the app holds and which it declares in its manifest, and
 * formats that state for reports. hasRequiredPermissions drives the work: it calls
 * refreshPermissionState to fill the boolean fields, then checks the runtime grants of the list
 * from getRequiredPermissions. The boolean getters only return what the latest refresh stored, so
 * they read false until one has run. Manifest declarations come from PackageManager.getPackageInfo
 * with GET_PERMISSIONS and feed the completeness checks, the debug logging in
 * checkManifestPermissions and the detail line. On API 23, usage-stats access is also decided from
 * a stored preference that initPermissionCache can seed and isUsageStatsAllowed can fill.
 */
package com.tm.permission;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.tm.storage.prefs.Prefs;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.UidTraffic;
import com.tm.platform.ServiceLocator;
import com.tm.system.SystemInfo;
import com.tm.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PermissionChecker implements PermissionStatus {
    protected final String tag = "NetPerform";
    /**
     * Used for every permission, package-manager and app-ops query.
     */
    private final Context context;
    /**
     * The grant flags below start false. Only refreshPermissionState writes them, and
     * refreshUsageStatsEnabled also writes usageStatsEnabled.
     */
    private boolean callLogGranted = false;
    private boolean phoneStateGranted = false;
    private boolean wakeLockGranted = false;
    private boolean logsGranted = false;
    private boolean usageStatsPermitted = false;
    private boolean networkUsageGranted = false;
    private boolean usageStatsEnabled = false;
    private boolean smsGranted = false;
    /**
     * Built once by getRequiredPermissions and reused afterwards, so feature-flag changes after
     * the first call are not reflected.
     */
    private List<String> requiredPermissions = null;
    /**
     * Last outcome of hasRequiredPermissions, null until the first call. Below API 23 it is
     * returned directly on later calls; from API 23 it is recomputed on each call.
     */
    private Boolean cachedResult = null;

    public PermissionChecker(Context context) {
        this.context = context;
    }

    @Override
    public boolean isCallLogGranted() {
        return this.callLogGranted;
    }

    @Override
    public boolean isPhoneStateGranted() {
        return this.phoneStateGranted;
    }

    public boolean hasWakeLockPermission() {
        return this.wakeLockGranted;
    }

    @Override
    public boolean isLogsGranted() {
        return this.logsGranted;
    }

    @Override
    public boolean isSmsGranted() {
        return this.smsGranted;
    }

    @Override
    public boolean isUsageStatsGranted() {
        // Needs both the manifest declaration of PACKAGE_USAGE_STATS and a passing app-ops check;
        // either alone gives false.
        return this.usageStatsPermitted && this.usageStatsEnabled;
    }

    @Override
    public boolean isUsageStatsPermitted() {
        // Only says the manifest declares PACKAGE_USAGE_STATS, not that usage access was enabled.
        return this.usageStatsPermitted;
    }

    @Override
    public boolean isNetworkUsageGranted() {
        // Combines the READ_NETWORK_USAGE_HISTORY declaration with the usage-stats app-ops result,
        // so it is false while usage access is off even if the declaration exists.
        return this.networkUsageGranted && this.usageStatsEnabled;
    }

    @Override
    public boolean isNetworkUsageEnabled() {
        // Returns the declaration flag alone, without the app-ops condition that
        // isNetworkUsageGranted adds.
        return this.networkUsageGranted;
    }

    @Override
    public boolean hasRequiredPermissions() {
        try {
            // Below API 23 permissions are granted at install time, so a stored result is reused
            // and the refresh is skipped.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M && this.cachedResult != null) {
                return this.cachedResult.booleanValue();
            }

            // Refreshing here also updates the grant flags that the getters and appendDetails
            // read.
            this.refreshPermissionState();
            this.cachedResult = Boolean.valueOf(this.allPermissionsGranted());
        } catch (Exception e) {
            CoreMediator.reportException(e);
            // Any failure is recorded as missing permissions, so callers get false rather than an
            // exception; below API 23 this false then stays cached.
            this.cachedResult = Boolean.valueOf(false);
        }

        return this.cachedResult.booleanValue();
    }

    private boolean allPermissionsGranted() {
        // Passes only when the list of denied required permissions is empty.
        return this.listMissingPermissions().size() <= 0;
    }

    @Override
    public List<String> listMissingPermissions() {
        // Returned even on failure: an exception mid-loop leaves only the permissions found
        // missing so far.
        ArrayList result = new ArrayList();

        try {
            List required = this.getRequiredPermissions();
            Iterator iterator = required.iterator();

            while(iterator.hasNext()) {
                String permission = (String)iterator.next();
                // checkSelfPermission returns PackageManager.PERMISSION_GRANTED (0) when granted,
                // so any other value counts as missing.
                if(ContextCompat.checkSelfPermission(this.context, permission) != 0) {
                    Logger.warn("NetPerform", "Permission check failed, missing " + permission + ".");
                    result.add(permission);
                }
            }
        } catch (Exception e) {
            CoreMediator.reportException(e);
        }

        return result;
    }

    private void refreshPermissionState() {
        // Each flag is true only when checkSelfPermission returns 0 (granted).
        this.callLogGranted = ContextCompat.checkSelfPermission(this.context, "android.permission.READ_CALL_LOG") == 0;
        this.phoneStateGranted = ContextCompat.checkSelfPermission(this.context, "android.permission.READ_PHONE_STATE") == 0;
        this.wakeLockGranted = ContextCompat.checkSelfPermission(this.context, "android.permission.WAKE_LOCK") == 0;
        this.smsGranted = ContextCompat.checkSelfPermission(this.context, "android.permission.READ_SMS") == 0;
        // READ_LOGS is checked only on API 16 and below; on newer releases the flag is forced
        // false.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                this.logsGranted = ContextCompat.checkSelfPermission(this.context, "android.permission.READ_LOGS") == 0;
            } catch (Exception e) {
                this.logsGranted = false;
            }
        } else {
            this.logsGranted = false;
        }

        // From API 23, usage stats are judged by the manifest declaration plus, when it is
        // declared, the app-ops check. usageStatsEnabled is rewritten only when the declaration is
        // present.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                this.usageStatsPermitted = this.isPermissionRequested("android.permission.PACKAGE_USAGE_STATS");
                if(this.usageStatsPermitted) {
                    this.usageStatsEnabled = this.refreshUsageStatsEnabled();
                }
            } catch (Exception e) {
                this.usageStatsPermitted = false;
            }
        } else {
            this.usageStatsPermitted = false;
            this.usageStatsEnabled = false;
        }

        // The network-usage declaration is read on API 24 and later. Otherwise it is read only if
        // isUsageStatsAllowed(true) returns true, which requires ServiceLocator to report API 23;
        // that call may scan other apps' traffic and store the outcome. In every other case the
        // flag is false.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N || this.isUsageStatsAllowed(true)) {
            try {
                this.networkUsageGranted = this.isPermissionRequested("android.permission.READ_NETWORK_USAGE_HISTORY");
            } catch (Exception e) {
                this.networkUsageGranted = false;
            }
        } else {
            this.networkUsageGranted = false;
        }

    }

    /**
     * Returns six permissions, or seven when the phone-state feature flag is on; with the flag
     * off, READ_PHONE_STATE moves to the optional list. The list is kept in requiredPermissions
     * after the first call.
     */
    private List<String> getRequiredPermissions() {
        if(this.requiredPermissions != null) {
            return this.requiredPermissions;
        } else {
            FeatureFlags flags = CoreMediator.getPermissions();
            ArrayList result = new ArrayList();
            result.add("android.permission.ACCESS_COARSE_LOCATION");
            result.add("android.permission.ACCESS_FINE_LOCATION");
            if(flags.isReadPhoneStateEnabled()) {
                result.add("android.permission.READ_PHONE_STATE");
            }

            result.add("android.permission.INTERNET");
            result.add("android.permission.ACCESS_NETWORK_STATE");
            result.add("android.permission.ACCESS_WIFI_STATE");
            result.add("android.permission.RECEIVE_BOOT_COMPLETED");
            this.requiredPermissions = result;
            return this.requiredPermissions;
        }
    }

    /**
     * Rebuilt on every call, unlike the required list, and used only for informational logging in
     * checkManifestPermissions.
     */
    private List<String> getOptionalPermissions() {
        ArrayList result = new ArrayList();
        FeatureFlags flags = CoreMediator.getPermissions();
        result.add("android.permission.WAKE_LOCK");
        if(!flags.isReadPhoneStateEnabled()) {
            result.add("android.permission.READ_PHONE_STATE");
        }

        result.add("android.permission.READ_CALL_LOG");
        // GET_TASKS is suggested only below API 21 and only when at least one app-related feature
        // flag is on.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && (flags.isAppsUsageEnabled() || flags.isDataAppsMobileEnabled() || flags.isDataAppsWifiEnabled() || flags.isAppsInstalledEnabled())) {
            result.add("android.permission.GET_TASKS");
        }

        result.add("android.permission.READ_LOGS");
        // Uses ServiceLocator's version rather than Build.VERSION.SDK_INT.
        if(ServiceLocator.getSdkVersion() >= Build.VERSION_CODES.M) {
            result.add("android.permission.PACKAGE_USAGE_STATS");
            result.add("android.permission.READ_NETWORK_USAGE_HISTORY");
        }

        if(flags.isSmsLogEnabled()) {
            result.add("android.permission.READ_SMS");
        }

        return result;
    }

    @Override
    public void appendDetails(StringBuilder builder) {
        if(builder != null) {
            try {
                // Called first so the grant flags read below are refreshed, either because the
                // device runs API 23 or later or because this is the first call below it.
                boolean hasRequired = this.hasRequiredPermissions();
                // Built in a separate buffer that is appended only at the end, so an exception
                // leaves the caller's builder untouched. The format is nested name{value} pairs
                // with booleans as 1 or 0, e.g.
                // permissions{v{2}hasRequiredPermissions{1}scPhoneState{0}...mfL{3}mf0{INTERNET}...}.
                StringBuilder line = new StringBuilder();
                line.append("permissions{");
                line.append("v");
                line.append("{");
                line.append(2);
                line.append("}");
                line.append("hasRequiredPermissions");
                line.append("{");
                line.append(hasRequired?1:0);
                line.append("}");
                line.append("scPhoneState");
                line.append("{");
                line.append(this.isPhoneStateGranted()?1:0);
                line.append("}");
                line.append("scCallLog");
                line.append("{");
                line.append(this.isCallLogGranted()?1:0);
                line.append("}");
                line.append("scLogs");
                line.append("{");
                line.append(this.isLogsGranted()?1:0);
                line.append("}");
                line.append("scWakeLock");
                line.append("{");
                line.append(this.hasWakeLockPermission()?1:0);
                line.append("}");
                line.append("scUsageStats");
                line.append("{");
                line.append(this.isUsageStatsGranted()?1:0);
                line.append("}");
                line.append("scReadNwUsage");
                line.append("{");
                line.append(this.isNetworkUsageGranted()?1:0);
                line.append("}");
                line.append("scReadSMSLog");
                line.append("{");
                line.append(this.isSmsGranted()?1:0);
                line.append("}");
                List permissions = this.getManifestPermissions();
                line.append("mfL");
                line.append("{");
                // mfL counts every declared permission, including ones the loop below does not
                // print.
                line.append(permissions.size());
                line.append("}");

                // Only android.permission entries are printed, but the index keeps its position in
                // the full list. A non-platform entry at index 1 therefore leaves a gap between
                // mf0 and mf2. Braces are stripped so a name cannot break the {} framing.
                for(int i = 0; i < permissions.size(); ++i) {
                    String permission = ((String)permissions.get(i)).toString();
                    if(permission.startsWith("android.permission.")) {
                        permission = permission.replace("android.permission.", "").replace("{", "").replace("}", "");
                        line.append("mf").append(i).append("{").append(permission).append("}");
                    }
                }

                line.append("}");
                builder.append(line);
            } catch (Exception e) {
                CoreMediator.reportException(e);
            }

        }
    }

    private boolean isDebuggable() {
        try {
            // A failure or missing ApplicationInfo gives false, which makes
            // checkManifestPermissions do nothing.
            ApplicationInfo appInfo = this.context.getApplicationContext().getApplicationInfo();
            if(appInfo != null) {
                // ApplicationInfo.FLAG_DEBUGGABLE
                return (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            }
        } catch (Exception e) {
            CoreMediator.reportException(e);
        }

        return false;
    }

    @Override
    public boolean isManifestComplete() {
        try {
            // Returns false at the first required permission not declared in the manifest, true
            // once every one has been found, and false if the manifest cannot be read.
            List manifestPermissions = this.getManifestPermissions();
            Iterator iterator = this.getRequiredPermissions().iterator();

            String permission;
            // The do-while returns true when the iterator runs out and falls through to false as
            // soon as contains fails.
            do {
                if(!iterator.hasNext()) {
                    return true;
                }

                permission = (String)iterator.next();
            } while(manifestPermissions.contains(permission));

            return false;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void checkManifestPermissions() {
        // Runs only in debuggable builds; otherwise nothing is logged.
        if(this.isDebuggable()) {
            boolean result = true;

            try {
                List manifestPermissions = this.getManifestPermissions();
                Iterator iterator = this.getRequiredPermissions().iterator();

                String permission;
                // Every missing required permission is logged, not just the first, and each one
                // marks the check failed.
                while(iterator.hasNext()) {
                    permission = (String)iterator.next();
                    if(!manifestPermissions.contains(permission)) {
                        Log.e("NetPerform", "Manifest permission check failed, permission " + permission + " is not registered in the application manifest file.");
                        result = false;
                    }
                }

                iterator = this.getOptionalPermissions().iterator();

                // Missing optional permissions are logged as info only and never fail the check.
                while(iterator.hasNext()) {
                    permission = (String)iterator.next();
                    if(!manifestPermissions.contains(permission)) {
                        if(permission.equals("android.permission.WAKE_LOCK")) {
                            Log.i("NetPerform", "Manifest permission check information: Permission " + permission + " is required if you use the speed test feature.");
                        } else {
                            Log.i("NetPerform", "Manifest permission check information: Permission " + permission + " may enable further measurements on some Android versions.");
                        }
                    }
                }
            } catch (Exception e) {
                CoreMediator.reportException(e);
                // A failure to read the manifest counts as a failed check.
                result = false;
            }

            if(result) {
                Log.i("NetPerform", "Manifest permission check completed successfully, all mandatory permissions registered in the manifest file.");
                // getTargetSdkVersion yields 0 when the package info is unavailable, so this hint
                // is then skipped.
                if(this.getTargetSdkVersion() >= Build.VERSION_CODES.M) {
                    Log.i("NetPerform", "Manifest permission check information: Please ensure asking the user for the required runtime permission groups if the application is build against Android M or later.");
                }
            } else {
                Log.e("NetPerform", "Manifest permission check failed.");
            }

        }
    }

    private int getTargetSdkVersion() {
        try {
            PackageInfo info = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if(info != null && info.applicationInfo != null) {
                return info.applicationInfo.targetSdkVersion;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        return 0;
    }

    @NonNull
    private List<String> getManifestPermissions() throws PackageManager.NameNotFoundException {
        String packageName = this.context.getPackageName();
        PackageInfo info = this.context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
        // requestedPermissions is null when the manifest declares none, which gives an empty list.
        // NameNotFoundException passes to the callers, and each caller turns it into a failure
        // result.
        String[] permissions = info.requestedPermissions;
        ArrayList result = new ArrayList();
        if(permissions != null) {
            Collections.addAll(result, permissions);
        }

        return result;
    }

    /**
     * Tells whether the manifest declares the permission, not whether it is granted; any lookup
     * failure is reported and yields false.
     */
    private boolean isPermissionRequested(String permission) {
        try {
            PackageInfo info = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if(info.requestedPermissions != null) {
                String[] requestedPermissions = info.requestedPermissions;
                int count = requestedPermissions.length;

                for(int i = 0; i < count; ++i) {
                    String requestedPermission = requestedPermissions[i];
                    // Uses an exact string match, and the first hit ends the scan.
                    if(requestedPermission.equals(permission)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            CoreMediator.reportException(e);
        }

        return false;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public boolean refreshUsageStatsEnabled() {
        try {
            // Returns false below API 23 without touching usageStatsEnabled.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return false;
            } else {
                ApplicationInfo appInfo = this.context.getPackageManager().getApplicationInfo(this.context.getPackageName(), 0);
                // Runs the app-ops check for this app's uid and package, and only a result of 0
                // counts as enabled. The field is updated as a side effect so later getters see
                // the new value.
                this.usageStatsEnabled = ServiceLocator.getAppOps().checkOp("android:get_usage_stats", appInfo.uid, appInfo.packageName) == 0;
                return this.usageStatsEnabled;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void initPermissionCache() {
        // On API 23 only, stores allowed=true when nothing has been stored yet.
        // isUsageStatsAllowed then returns that stored value without scanning traffic. An existing
        // stored value is kept.
        if(ServiceLocator.getSdkVersion() == Build.VERSION_CODES.M && Prefs.getUsageStatsAllowed() == null) {
            Prefs.setUsageStatsAllowed(true);
        }

    }

    // On API 23 only: checks whether traffic of other apps can be read, caching the outcome.
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public boolean isUsageStatsAllowed(boolean checkFallback) {
        // Any other API level gives false without reading or writing Prefs.
        if(ServiceLocator.getSdkVersion() != Build.VERSION_CODES.M) {
            return false;
        } else {
            Boolean cachedValue = Prefs.getUsageStatsAllowed();
            // A stored answer takes precedence, whatever checkFallback says.
            if(cachedValue != null) {
                return cachedValue.booleanValue();
            } else if(checkFallback) {
                try {
                    // The fallback scans the packages CoreMediator reports and reads each other
                    // app's traffic counters up to now.
                    List packages = CoreMediator.getInstance().getPackages();
                    int ownUid = SystemInfo.getOwnUid();
                    // Without the app's own uid the scan cannot skip itself, so it answers false
                    // and stores nothing.
                    if(ownUid == -1) {
                        return false;
                    } else {
                        // An empty package list skips the scan and returns true without storing
                        // it, so the scan runs again on the next call.
                        if(!packages.isEmpty()) {
                            long tsStop = SystemInfo.getCurrentTimestamp();
                            Iterator iterator = packages.iterator();

                            while(iterator.hasNext()) {
                                PackageInfo info = (PackageInfo)iterator.next();
                                // Packages without ApplicationInfo, and the app's own uid, are
                                // skipped.
                                if(info.applicationInfo != null && info.applicationInfo.uid != ownUid) {
                                    long readBytes = UidTraffic.getRxBytes(info.applicationInfo.uid, tsStop);
                                    long writeBytes = UidTraffic.getTxBytes(info.applicationInfo.uid, tsStop);
                                    // Example: with rx+tx sums of 0, 0 and 120 bytes, the loop
                                    // stops at the third package, stores false and returns false.
                                    // If every sum is 0, true is stored.
                                    if(readBytes + writeBytes > 0L) {
                                        Prefs.setUsageStatsAllowed(false);
                                        return false;
                                    }
                                }
                            }

                            Prefs.setUsageStatsAllowed(true);
                        }

                        return true;
                    }
                } catch (Exception e) {
                    // A failure during the scan is reported and answered with true without storing
                    // it, so the scan is retried on the next call.
                    CoreMediator.reportException(e);
                }

                return true;
            } else {
                // With no stored value and checkFallback false, the answer is false and nothing is
                // stored.
                return false;
            }
        }
    }
}
