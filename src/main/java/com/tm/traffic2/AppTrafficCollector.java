/*
 * Finds which installed packages' UIDs moved traffic between periodic scans, using each UID's
 * received plus transmitted byte total. A scan starts from startTrafficScan and runs an AsyncTask
 * in three steps. onPreExecute loads the package list. doInBackground builds a fresh UID-to-total
 * map and swaps it into uidTimes under the shared lock. onPostExecute posts message 100 to the
 * handler with a 20-minute delay, so each finished scan schedules the next. getPackagesWithTraffic
 * reads uidTimes under the same lock and returns the packages whose UID is a key in it.
 */
package com.tm.traffic2;

import android.annotation.TargetApi;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.SparseArray;

import com.tm.system.SystemInfo;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.UidTraffic;
import com.tm.storage.prefs.Prefs;
import com.tm.platform.ServiceLocator;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks which installed packages produced traffic since the previous scan.
 */
public class AppTrafficCollector implements Handler.Callback {
    /**
     * Static, so it is shared by every instance; it guards the swap of uidTimes in doInBackground
     * against the read in getPackagesWithTraffic.
     */
    private static final Object lock = new Object();

    /**
     * Built with this class as its callback, so the delayed message 100 comes back to
     * handleMessage; it binds to the Looper of the thread that constructs the collector.
     */
    private Handler handler = new Handler(this);

    /**
     * Maps a UID to the received plus transmitted byte total seen at the last scan; only UIDs
     * judged active in that scan are kept.
     */
    private SparseArray<Long> uidTimes = new SparseArray<Long>();

    private List<PackageInfo> packages = new ArrayList<PackageInfo>();

    private int sdkVersion = ServiceLocator.getSdkVersion();

    /**
     * Holds the value of SystemInfo.getOwnUid(); checkUidTraffic treats that UID apart from all
     * others.
     */
    private int intervalSetting = SystemInfo.getOwnUid();
    
    /**
     * Returns a map with the package info of all packages that received traffic
     * in the measured period.
     *
     * @return The package infos for packages with traffic, or empty map if no packages have traffic.
     */
    public SparseArray<PackageInfo> getPackagesWithTraffic() {
        SparseArray<PackageInfo> packageInfos = new SparseArray<PackageInfo>();

        synchronized (lock) {
            // Before the first scan finishes, or when no packages are loaded, the result is an
            // empty array.
            if (this.uidTimes != null && this.uidTimes.size() > 0 && this.packages != null && !this.packages.isEmpty()) {
                for (PackageInfo info : this.packages) {
                    int uid = info.applicationInfo.uid;
                    int idx = this.uidTimes.indexOfKey(uid);
                    if (idx > -1) {
                        packageInfos.put(uid, info);
                    }
                }
            }
        }
        return packageInfos;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public void startTrafficScan() {
        // Below API 22 no task runs and nothing is posted, so the 20-minute cycle never starts.
        if (sdkVersion < Build.VERSION_CODES.LOLLIPOP_MR1) {
            return;
        }

        new UidTrafficTask().execute();
    }

    @Override
    public boolean handleMessage(Message msg) {
        try {
            // Message 100 is the one onPostExecute posts, and other codes are ignored; returning
            // false lets the Handler go on to its own handleMessage.
            if (msg.what == 100) {
                this.startTrafficScan();
            }
        } catch (Exception ex) {
            CoreMediator.reportException(ex);
        }

        return false;
    }


    final class UidTrafficTask extends AsyncTask {
        private boolean otherUidActive = false;
        private boolean watchedUidSeen = false;

        @Override
        protected void onPreExecute() {
            try {
                super.onPreExecute();
                // Runs on the calling thread before doInBackground, so the background loop sees
                // the list fetched here.
                AppTrafficCollector.this.packages = CoreMediator.getInstance().getPackages();
            } catch (Exception ex) {
                CoreMediator.reportException(ex);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                if (AppTrafficCollector.this.packages != null && !AppTrafficCollector.this.packages.isEmpty()) {
                    if (AppTrafficCollector.this.uidTimes == null) return null;

                    // Zero on the first scan or after a scan that found nothing, which selects the
                    // capped branch below.
                    int currentSize = AppTrafficCollector.this.uidTimes.size();
                    SparseArray<Long> updateList = new SparseArray<Long>();

                    int counter = 0;
                    Boolean showAllApps = Prefs.getShowAllApps();
                    // When the preference is true, checkUidTraffic is skipped, so needsRefresh
                    // stays false and no usage-stats refresh follows.
                    boolean updateOnly = showAllApps != null && Prefs.getShowAllApps();

                    for (PackageInfo pi : AppTrafficCollector.this.packages) {
                        int uid = pi.applicationInfo.uid;

                        long uidTime = UidTraffic.getRxBytes(uid) + UidTraffic.getTxBytes(uid);

                        if (!updateOnly) {
                            // Verify the traffic stats are reset automatically, for this user's UID.
                            checkUidTraffic(uidTime, uid);
                        }

                        if (uidTime > 0) {
                            // No earlier totals exist to compare against, so up to 50 UIDs with
                            // any traffic are taken, in package-list order.
                            if (currentSize == 0) {
                                if (counter < 50) {
                                    updateList.put(uid, uidTime);
                                    counter++;
                                }
                            } else {
                                int idx = AppTrafficCollector.this.uidTimes.indexOfKey(uid);
                                if (idx > -1) {
                                    // Example: stored 5000 and now 5200 gives 200, so the UID
                                    // stays, with 5200 as its new base; an unchanged 5000 gives 0
                                    // and drops it. A UID missing from the previous map counts as
                                    // new, so any positive total adds it.
                                    long value = uidTime - AppTrafficCollector.this.uidTimes.get(uid);
                                    if (value > 0) {
                                        updateList.put(uid, uidTime);
                                    }
                                } else {
                                    updateList.put(uid, uidTime);
                                }
                            }
                        }
                    }
                    synchronized (lock) {
                        // Replacing the map under the lock means a reader sees either the whole
                        // old set or the whole new one.
                        AppTrafficCollector.this.uidTimes.clear();
                        AppTrafficCollector.this.uidTimes = updateList;
                    }
                }
            } catch (Exception ex) {
                CoreMediator.reportException(ex);
            }
            return null;
        }

        @TargetApi(Build.VERSION_CODES.M)
        private void checkUidTraffic(long uidTime, int uid) {
            // Acts only on API 23 when the stored UID is positive. Any other UID with traffic sets
            // otherUidActive, and the stored UID marks watchedUidSeen when its total is not below
            // zero.
            if (sdkVersion == Build.VERSION_CODES.M) {
                if (intervalSetting > 0) {
                    if (uid != intervalSetting) {
                        otherUidActive |= uidTime > 0;
                    } else {
                        watchedUidSeen = (uidTime > -1);
                    }
                }
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        private boolean needsRefresh() {
            // True on API 23 when the stored UID reported a total but no other UID showed traffic
            // in this scan; onPostExecute then asks the permission checker to refresh its
            // usage-stats state.
            return ((sdkVersion == Build.VERSION_CODES.M) &&
                    !otherUidActive && watchedUidSeen);
        }

        @Override
        protected void onPostExecute(Object result) {
            try {
                super.onPostExecute(result);
                // Schedules the next scan in 20 minutes.
                if (AppTrafficCollector.this.handler != null) {
                    // Posted before the refresh check in the same try block, so the next scan is
                    // scheduled even if that check throws.
                    AppTrafficCollector.this.handler.sendEmptyMessageDelayed(100, 20 * DateUtils.MINUTE_IN_MILLIS);
                }

                if (needsRefresh()) {
                    if (CoreMediator.getPermissionChecker() != null) {
                        CoreMediator.getPermissionChecker().refreshUsageStatsEnabled();
                    }
                }
            } catch (Exception ex) {
                CoreMediator.reportException(ex);
            }
        }
    }
}
