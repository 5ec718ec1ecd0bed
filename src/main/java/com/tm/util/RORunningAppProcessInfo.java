/*
 * Builds uniform process records from four kinds of input: a platform RunningAppProcessInfo, a
 * RunningServiceInfo, a pid with a package name looked up in installed packages, or a package name
 * with a known uid. Each constructor records its InfoSource and fills the inherited public fields,
 * and the three non-platform sources set importance to -1. The Parcelable creator rebuilds
 * instances through the private parcel constructor.
 */
package com.tm.util;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.pm.PackageInfo;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A container for some process info. Instead of using instances of
 * <b>ActivityManager.RunningAppProcessInfo</b> and
 * <b>ActivityManager.RunningServiceInfo</b> we just use this class.
 */
public class RORunningAppProcessInfo extends RunningAppProcessInfo {

    /**
     * Creator for this class.
     */
    static final Parcelable.Creator<RORunningAppProcessInfo> CREATOR = new Parcelable.Creator<RORunningAppProcessInfo>() {

	@Override
	public RORunningAppProcessInfo createFromParcel(Parcel source) {
	    return new RORunningAppProcessInfo(source);
	}

	@Override
	public RORunningAppProcessInfo[] newArray(int size) {
	    return new RORunningAppProcessInfo[size];
	}
    };

    /**
     * Maps platform importance constants to a local rank, where the literal 130 gives 4 and any
     * unlisted value gives -1; for example IMPORTANCE_VISIBLE gives 6, above
     * IMPORTANCE_FOREGROUND's 3.
     */
    public static int convertImportance(final int importance) {
	switch (importance) {
	case RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
	    return 3;
	case RunningAppProcessInfo.IMPORTANCE_VISIBLE:
	    return 6;
	case RunningAppProcessInfo.IMPORTANCE_SERVICE:
	    return 5;
	case 130:
	    return 4;
	case RunningAppProcessInfo.IMPORTANCE_BACKGROUND:
	    return 1;
	case RunningAppProcessInfo.IMPORTANCE_EMPTY:
	    return 2;
	default:
	    return -1;
	}
    }

    /**
     * It helps to know where does this object get information from. This might
     * be relevant in some cases. For instance PROCESS_STATS and SIG_TRAFFIC have
     * no importance.
     */
    private InfoSource source;

    public RORunningAppProcessInfo(final RunningAppProcessInfo _runningAppProcInfo) {
	this.source = InfoSource.RUNNING_APP_PROC_INFO;
	this.importance = _runningAppProcInfo.importance;
	this.importanceReasonCode = _runningAppProcInfo.importanceReasonCode;
	this.importanceReasonComponent = _runningAppProcInfo.importanceReasonComponent;
	this.lru = _runningAppProcInfo.lru;
	this.pid = _runningAppProcInfo.pid;
	// The reference is assigned, so this object and the argument share one pkgList array.
	this.pkgList = _runningAppProcInfo.pkgList;
	this.processName = _runningAppProcInfo.processName;
	this.uid = _runningAppProcInfo.uid;
    }

    public RORunningAppProcessInfo(final RunningServiceInfo _serviceInfo) {
	this.source = InfoSource.RUNNING_SERVICE_INFO;
	this.importance = -1;
	this.pid = _serviceInfo.pid;
	// A service record carries no package list, so its process name becomes the single entry.
	this.pkgList = new String[] { _serviceInfo.process };
	this.processName = _serviceInfo.process;
	this.uid = _serviceInfo.uid;
    }

    public RORunningAppProcessInfo(final int _pid, final String _pkgName, final List<PackageInfo> installedPackages) {
	this.source = InfoSource.PROCESS_STATS;
	this.importance = -1;
	this.pid = _pid;
	this.pkgList = new String[] { _pkgName };
	this.processName = _pkgName;

	// The first package whose name matches supplies the uid; with no match, uid keeps its
	// inherited default.
	for (final PackageInfo info : installedPackages) {
	    if (info.packageName.equals(_pkgName)) {
		this.uid = info.applicationInfo.uid;
		break;
	    }
	}
    }

    public RORunningAppProcessInfo(final String _pkgName, final int _uid) {
	this.source = InfoSource.SIG_TRAFFIC;
	this.importance = -1;
	// Traffic records have no known process, so pid is -1.
	this.pid = -1;
	this.pkgList = new String[] { _pkgName };
	this.processName = _pkgName;
	this.uid = _uid;
    }

    /**
     * Constructor used by the Parcelable's creator.
     */
    private RORunningAppProcessInfo(final Parcel source) {
	// Fills the inherited fields through the superclass's readFromParcel.
	readFromParcel(source);
    }

    public static enum InfoSource {
	RUNNING_APP_PROC_INFO,
	RUNNING_SERVICE_INFO,
	PROCESS_STATS,
	SIG_TRAFFIC,;
    }

}
