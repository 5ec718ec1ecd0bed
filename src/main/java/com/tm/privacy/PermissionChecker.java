package com.tm.privacy;

import android.content.Context;

import com.tm.monitoring.CoreMediator;

import java.util.ArrayList;
import java.util.List;

/**
 * The middle generation's static permission checks, answered by the core's permission checker.
 */
public final class PermissionChecker {

	private PermissionChecker() {
	}

	private static com.tm.permission.PermissionChecker checker() {
		return CoreMediator.getPermissionChecker();
	}

	public static List<String> getRequiredPermissionsNotGranted() {
		final com.tm.permission.PermissionChecker checker = checker();
		return checker != null ? checker.listMissingPermissions() : new ArrayList<String>();
	}

	public static boolean checkRequiredPermissions() {
		final com.tm.permission.PermissionChecker checker = checker();
		return checker != null && checker.hasRequiredPermissions();
	}

	public static boolean checkStartPermissions() {
		return checkRequiredPermissions();
	}

	/**
	 * True if the required permissions are granted; force seeds the usage-access cache first.
	 */
	public static boolean checkPermissions(boolean force) {
		final com.tm.permission.PermissionChecker checker = checker();
		if (checker != null && force) {
			checker.initPermissionCache();
		}
		return checkRequiredPermissions();
	}

	/**
	 * True if every permission that the manifest must declare is declared.
	 */
	public static boolean evaluateManifestPermissions() {
		final com.tm.permission.PermissionChecker checker = checker();
		return checker != null && checker.isManifestComplete();
	}

	public static boolean isUsageAccessGranted(Context context) {
		final com.tm.permission.PermissionChecker checker = checker();
		return checker != null && checker.refreshUsageStatsEnabled();
	}

	/**
	 * The system's usage statistics, null where the device has none.
	 */
	public static Object getUsageStatsSource() {
		return CoreMediator.getContext().getSystemService(Context.USAGE_STATS_SERVICE);
	}

	/**
	 * True if the configuration lets the core read the usage statistics and other apps' traffic
	 * cannot be read without them; checkFallback probes that traffic when nothing is cached.
	 */
	public static boolean requiresUsageAccess(boolean checkFallback) {
		final com.tm.permission.PermissionChecker checker = checker();
		return checker != null && checker.isUsageStatsPermitted() && !checker.isUsageStatsAllowed(checkFallback);
	}

	/**
	 * The private keys carry the subscriber and device ids, read with the phone state permission.
	 */
	public static boolean checkPrivateKeysPermissions() {
		final com.tm.permission.PermissionChecker checker = checker();
		return checker != null && checker.isPhoneStateGranted();
	}
}
