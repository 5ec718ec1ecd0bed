/*
 * Holds the installed package list with metadata and rereads it from PackageManager when the list
 * is empty, when more than 20000 stats-counter units passed since the last read, on package add or
 * remove callbacks, or on forceRefresh. Each refresh also registers the cache as a package
 * listener. Callers receive the cached list itself, replaced by each refresh.
 */
package com.tm.traffic2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.tm.system.SystemInfo;
import com.tm.listener.PackageListener;
import com.tm.monitoring.CoreMediator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Cache for installed packages
 *
 */
public class InstalledPackageCache implements PackageListener {

	private Context context;

	private List<PackageInfo> cachedPackages;

	private long lastRefresh = SystemInfo.getStatsCounterD();

	private final Lock lockInstalledPackages = new ReentrantLock();

	public InstalledPackageCache(Context context) {
		cachedPackages = new ArrayList<>();
		this.context = context;
		lastRefresh = SystemInfo.getStatsCounterD();
	}

	/**
	 * @return installed packages info
	 */
	public List<PackageInfo> getInstalledPackages() {
		long currentTime = SystemInfo.getStatsCounterD();

		// If a refresh yields an empty list, every later call refreshes again.
		if (cachedPackages.isEmpty() || Math.abs(currentTime - lastRefresh) > 20000) {
			refreshPackages();
			lastRefresh = currentTime;
		}
		return cachedPackages;
	}

	/**
	 * Retrieve all installed packages
	 */
	private void refreshPackages() {
		// tryLock turns a concurrent refresh into a no-op, so that caller gets the list already
		// held, which may still be empty on the first call.
		if (lockInstalledPackages.tryLock()) {
			try {
				if (CoreMediator.getInstance() != null) {
					CoreMediator.getInstance().getLocationTracker().registerListener(this);
				}
				PackageManager pm = context.getPackageManager();
				if(pm!=null) {
					cachedPackages = pm.getInstalledPackages(PackageManager.GET_META_DATA);
				}
			} finally {
				lockInstalledPackages.unlock();
			}
		}
	}

	@Override
	public void onPackageAdded(Intent data) {
		refreshPackages();
	}

	@Override
	public void onPackageRemoved(Intent data) {
		refreshPackages();
	}

	/**
	 * Force an update on installed packages
	 */
	public void forceRefresh() {
		refreshPackages();
	}
}
