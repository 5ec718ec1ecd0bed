/*
 * Callbacks for package install and removal broadcasts, each receiving the raw intent.
 */
package com.tm.listener;

import android.content.Intent;

public interface PackageListener {
    void onPackageAdded(Intent intent);
    void onPackageRemoved(Intent intent);
}
