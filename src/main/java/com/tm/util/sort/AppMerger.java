/*
 * Collapses AppTraffic entries that share a package name into fewer entries. mergeApps groups the
 * input by package. A single-entry group passes through as it is, and a larger group is folded
 * into its one entry whose uid lies in 0..99999. Larger groups with no such entry are folded into
 * a new aggregate entry under the caller's name. Entries without a package come first and are left
 * unchanged. A group with two or more entries in that uid range makes findValid throw
 * IllegalArgumentException, which escapes from mergeApps. Groups come from a HashMap, so the order
 * of merged entries is not defined.
 */
package com.tm.util.sort;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.tm.traffic2.AppDisplayInfo;
import com.tm.traffic2.AppTraffic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppMerger {
    /**
     * Returns the first entry whose uid is 1, or null; mergeApps does not call it.
     */
    public static AppTraffic findPrimary(List<AppTraffic> src) {
        for (AppTraffic app : src) {
            if (app.getUid() == 1)
                return app;
        }
        return null;
    }

    /**
     * @param src  input app list
     * @param name aggregated app name
     * @return The apps of src without a package, followed by the merged per-package
     * entries and, if it has any traffic, the aggregate entry.
     */
    @NonNull
    public static List<AppTraffic> mergeApps(List<AppTraffic> src, String name) {
        Map<String, List<AppTraffic>> packageToEntriesMap = groupByPackage(src);

        // Runs before createAggregate and calls add on entries taken from src, so any
        // IllegalArgumentException from findValid is raised here first.
        List<AppTraffic> merged = collectMerged(packageToEntriesMap);
        AppTraffic aggregate = createAggregate(packageToEntriesMap, name);

        // Entries without a package keep their relative order from src and lead the result.
        List<AppTraffic> unchanged = withoutPackage(src);

        List<AppTraffic> dst = new ArrayList<>();
        dst.addAll(unchanged);
        dst.addAll(merged);

        // The aggregate is kept only when at least one of its totals is positive, so when no group
        // needed it, it is dropped.
        if (aggregate.getForegroundTotal() > 0 || aggregate.getBackgroundTotal() > 0) {
            dst.add(aggregate);
        }

        return dst;
    }

    @VisibleForTesting
    static List<AppTraffic> withoutPackage(List<AppTraffic> src) {
        List<AppTraffic> dst = new ArrayList<>();
        for (AppTraffic app : src) {
            if (app.getPackageName() == null) {
                dst.add(app);
            }
        }
        return dst;
    }

    @VisibleForTesting
    static Map<String, List<AppTraffic>> groupByPackage(List<AppTraffic> src) {
        // Each list keeps its entries in src order.
        Map<String, List<AppTraffic>> packageToEntries = new HashMap<>();
        for (AppTraffic app : src) {
            String pkg = app.getPackageName();
            if (pkg == null) {
                continue;
            }
            if (!packageToEntries.containsKey(pkg)) {
                packageToEntries.put(pkg, new ArrayList<>());
            }
            List<AppTraffic> uids = packageToEntries.get(pkg);
            uids.add(app);
        }
        return packageToEntries;
    }

    @VisibleForTesting
    static AppTraffic createAggregate(Map<String, List<AppTraffic>> packageToEntries, String name) {
        AppDisplayInfo info = new AppDisplayInfo(name);
        AppTraffic aggregate = new AppTraffic(-1, false, info, true);
        // Single-entry groups are skipped here because mergeGroup already returns them, and groups
        // that have a valid entry are merged there, so each group's traffic lands in one place.
        for (List<AppTraffic> entries : packageToEntries.values()) {
            // aggregate the multi-entry groups that have no valid entry to merge into
            if (entries.size() > 1 && findValid(entries) == null) {
                absorb(aggregate, entries);
            }
        }
        return aggregate;
    }

    @VisibleForTesting
    static List<AppTraffic> collectMerged(Map<String, List<AppTraffic>> packageToEntries) {
        List<AppTraffic> dst = new ArrayList<>(packageToEntries.size());
        for (List<AppTraffic> entries : packageToEntries.values()) {
            AppTraffic app = mergeGroup(entries);
            // mergeGroup returns null only for groups of two or more without a valid uid, and
            // those groups reach the result through the aggregate instead.
            if (app != null) {
                dst.add(app);
            }
        }
        return dst;
    }

    /**
     * @param group list of app traffic entries sharing one package name
     * @return The only entry of a single-entry group, otherwise the valid entry
     * with the other entries of the same package added to it, or null
     * if no valid entry is found
     */
    @Nullable
    static AppTraffic mergeGroup(List<AppTraffic> group) {
        // A lone entry is returned without a uid check, so a single entry with uid 100000 still
        // appears in the result.
        if (group.size() == 1) {
            return group.get(0);
        }
        AppTraffic r = findValid(group);
        // groupByPackage never produces a null package, but samePackage calls equals on r's name,
        // so a null name returns r unmerged.
        if (r == null || r.getPackageName() == null) {
            return r;
        }
        for (AppTraffic entry : group) {
            if (entry == r) { // skip itself
                continue;
            }
            // For groups built by groupByPackage this holds for every entry; it filters only lists
            // passed in from elsewhere.
            if (samePackage(r, entry)) {
                r.add(entry);
            }
        }
        return r;
    }

    private static void absorb(AppTraffic r, List<AppTraffic> group) {
        for (AppTraffic entry : group) {
            if (entry == r) {
                continue;
            }
            r.add(entry);
        }
    }

    private static boolean samePackage(AppTraffic r, AppTraffic entry) {
        return r.getPackageName().equals(entry.getPackageName());
    }

    @Nullable
    static AppTraffic findValid(List<AppTraffic> group) {
        AppTraffic valid = null;
        int count = 0;
        for (AppTraffic util : group) {
            int uid = util.getUid();
            // The valid range is 0 to 99999 inclusive, so for uids 10050 and 110050 the 10050
            // entry is returned, while 10050 and 10051 together throw.
            if (uid >= 0 && uid < 100000) {
                ++count;
                if (valid == null) {
                    valid = util;
                }
            }
        }
        // When count exceeds 1, valid holds the first in-range entry, and the message reports that
        // entry's package.
        if (count > 1) {
            throw new IllegalArgumentException("multiple valid entries for app '"
                    + valid.getPackageName() + "': count = " + count);
        }
        return valid;
    }
}
