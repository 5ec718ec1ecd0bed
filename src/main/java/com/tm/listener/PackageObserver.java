/*
 * Watches package broadcasts and calls listeners with the raw intent. Two removal actions lead to
 * onPackageRemoved, and the added action leads to onPackageAdded. startListening builds one filter
 * for all actions, limited to the package data scheme. onReceive2 logs the action, switches on it,
 * and reports any exception through CoreMediator.
 */
package com.tm.listener;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.tm.monitoring.CoreMediator;
import com.tm.platform.ServiceLocator;
import com.tm.util.Logger;

public class PackageObserver extends BroadcastObserver<PackageListener> {

    PackageObserver(Context context) {
        super(context);
        // Appends the class name so this observer's log lines can be told apart.
        tag = tag + getClass().getName();
    }

    @Override
    public void onReceive2(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        try {
            String action = intent.getAction();
            Logger.log(tag, "onReceive: " + action);

            // A null action throws in the String switch and is reported by the catch. Either
            // removal action goes to the same callback.
            switch (action) {
                case Intent.ACTION_PACKAGE_FULLY_REMOVED:
                case Intent.ACTION_UID_REMOVED:
                    notifyPackageRemoved(intent);
                    break;
                case Intent.ACTION_PACKAGE_ADDED:
                    notifyPackageAdded(intent);
                    break;
            }
        } catch (Exception ex) {
            CoreMediator.reportException(ex);
        }
    }

    @Override
    void startListening() {
        IntentFilter intentFilter = new IntentFilter();
        // ACTION_PACKAGE_FULLY_REMOVED is added only from API 14 on, so earlier devices deliver
        // removals only through ACTION_UID_REMOVED.
        if (ServiceLocator.getSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            intentFilter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
        }
        intentFilter.addAction(Intent.ACTION_UID_REMOVED);

        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_INSTALL);

        // With a data scheme set, the filter matches only intents whose data URI uses the package
        // scheme.
        intentFilter.addDataScheme("package");

        registerReceiver2(intentFilter);
    }

    @Override
    void stopListening() {
        unregisterReceiver2();
    }

    /**
     * Synchronized so add and remove notifications from this observer never interleave.
     */
    private synchronized void notifyPackageAdded(Intent intent) {
        for (PackageListener listener : getListeners()) {
            listener.onPackageAdded(intent);
        }
    }

    private synchronized void notifyPackageRemoved(Intent intent) {
        for (PackageListener listener : getListeners()) {
            listener.onPackageRemoved(intent);
        }
    }
}
