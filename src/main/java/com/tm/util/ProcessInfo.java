/*
 * Collects process data from four Android sources into one RunningAppProcessInfo subtype, and each
 * public constructor records its source in sourceType. Sources that have no importance value set
 * it to -1. Sources that have only a process name use that name as the single package entry.
 * CREATOR rebuilds instances from a Parcel through the superclass readFromParcel. mapImportance
 * turns platform importance constants into compact codes from 1 to 6.
 */
package com.tm.util;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.pm.PackageInfo;
import android.os.Parcel;

import java.util.Iterator;
import java.util.List;

public class ProcessInfo extends RunningAppProcessInfo {
    public enum SourceType {
        RUNNING_APP_PROC_INFO,
        RUNNING_SERVICE_INFO,
        PROCESS_STATS,
        SIG_TRAFFIC
    }

    private SourceType sourceType;

    public ProcessInfo(final RunningAppProcessInfo appProcessInfo) {
        this.sourceType = SourceType.RUNNING_APP_PROC_INFO;
        this.importance = appProcessInfo.importance;
        this.importanceReasonCode = appProcessInfo.importanceReasonCode;
        this.importanceReasonComponent = appProcessInfo.importanceReasonComponent;
        this.lru = appProcessInfo.lru;
        this.pid = appProcessInfo.pid;
        // The pkgList array is assigned by reference, so this object and the source share one
        // array.
        this.pkgList = appProcessInfo.pkgList;
        this.processName = appProcessInfo.processName;
        this.uid = appProcessInfo.uid;
    }

    public ProcessInfo(final RunningServiceInfo serviceInfo) {
        this.sourceType = SourceType.RUNNING_SERVICE_INFO;
        this.importance = -1;
        this.pid = serviceInfo.pid;
        // A service reports only its process name, so that name serves as processName and as the
        // only package.
        this.pkgList = new String[]{serviceInfo.process};
        this.processName = serviceInfo.process;
        this.uid = serviceInfo.uid;
    }

    public ProcessInfo(final int pid, final String processName, final List<PackageInfo> installedPackages) {
        this.sourceType = SourceType.PROCESS_STATS;
        this.importance = -1;
        this.pid = pid;
        this.pkgList = new String[]{processName};
        this.processName = processName;
        final Iterator<PackageInfo> iterator = installedPackages.iterator();
        while (iterator.hasNext()) {
            final PackageInfo packageInfo = iterator.next();
            // The match must be exact, so a process named like "pkg:remote" finds no package. uid
            // then keeps whatever value the superclass constructor left, and only the first
            // matching package is used.
            if (packageInfo.packageName.equals(processName)) {
                this.uid = packageInfo.applicationInfo.uid;
                break;
            }
        }
    }

    public ProcessInfo(final String processName, final int uid) {
        this.sourceType = SourceType.SIG_TRAFFIC;
        this.importance = -1;
        // Traffic data carries no process id, so pid is -1.
        this.pid = -1;
        this.pkgList = new String[]{processName};
        this.processName = processName;
        this.uid = uid;
    }

    static final Creator<ProcessInfo> CREATOR = new Creator<ProcessInfo>() {
        @Override
        public ProcessInfo createFromParcel(final Parcel source) {
            return new ProcessInfo(source);
        }

        @Override
        public ProcessInfo[] newArray(final int size) {
            return new ProcessInfo[size];
        }
    };

    /**
     * All fields are filled from the Parcel by the superclass readFromParcel.
     */
    private ProcessInfo(final Parcel source) {
        readFromParcel(source);
    }

    /**
     * The codes do not follow platform order: VISIBLE maps to 6 but FOREGROUND maps to 3. Any
     * value not listed, including the -1 set by the constructors, maps to -1.
     */
    public static int mapImportance(final int importance) {
        switch (importance) {
            case RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
                return 3;
            case RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE:
                return 4;
            case RunningAppProcessInfo.IMPORTANCE_VISIBLE:
                return 6;
            case RunningAppProcessInfo.IMPORTANCE_SERVICE:
                return 5;
            case RunningAppProcessInfo.IMPORTANCE_BACKGROUND:
                return 1;
            case RunningAppProcessInfo.IMPORTANCE_EMPTY:
                return 2;
            default:
                return -1;
        }
    }
}
