/*
 * Reports doze, light-doze and power-save changes to PowerManagerListeners. While it has listeners
 * it receives the three broadcast actions. A broadcast only says that a mode changed, so the
 * matching check method asks locationAccess for the current mode and notifies ACTIVE or INACTIVE.
 * Nothing is sent when locationAccess is null or the device is below the API level that check
 * requires.
 */
package com.tm.listener;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.annotation.VisibleForTesting;

import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.battery.BatteryStates.DozeMode;
import com.tm.monitoring.battery.BatteryStates.PowerSaveMode;
import com.tm.platform.ServiceLocator;
import com.tm.platform.api.LocationAccess;
import com.tm.util.Logger;

public class PowerManagerObserver extends BroadcastObserver<PowerManagerListener> {

    /**
     * The action names are literals, so they are matched as plain strings on every API level; the
     * version checks sit in the check methods.
     */
    private final String dozeAction = "android.os.action.DEVICE_IDLE_MODE_CHANGED";
    private final String lightDozeAction = "android.os.action.LIGHT_DEVICE_IDLE_MODE_CHANGED";
    private final String powerSaveAction = "android.os.action.POWER_SAVE_MODE_CHANGED";
    private LocationAccess locationAccess;

    PowerManagerObserver(Context context) {
        super(context);
        locationAccess = ServiceLocator.getLocation();
    }

    @Override
    public void onReceive2(Context context, Intent intent) {

        if (intent == null) {
            return;
        }

        try {

            // Separate ifs rather than else-if; an intent carries one action, so at most one check
            // runs per broadcast.
            if (intent.getAction().equals(dozeAction)) {
                checkDozeMode();
            }

            if (intent.getAction().equals(lightDozeAction)) {
                checkLightDozeMode();
            }

            if (intent.getAction().equals(powerSaveAction)) {
                checkPowerSaveMode();
            }

        } catch (Exception e) {
            CoreMediator.reportException(e);
        }

    }

    private void checkPowerSaveMode() {
        if(locationAccess == null) return;

        // Power save mode is queried only on Lollipop and later; older devices get no
        // notification.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (locationAccess.isPowerSaveMode()) {
                notifyPowerSaveMode(PowerSaveMode.ACTIVE);
            } else {
                notifyPowerSaveMode(PowerSaveMode.INACTIVE);
            }
        }
    }

    private void checkDozeMode() {
        if(locationAccess == null) return;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(locationAccess.isDeviceIdleMode()) {
                notifyDozeMode(DozeMode.ACTIVE);
            } else {
                notifyDozeMode(DozeMode.INACTIVE);
            }
        }
    }

    private void checkLightDozeMode() {
        if(locationAccess == null) return;

        // Light doze is reported through notifyDozeMode too, so listeners cannot tell it from deep
        // doze: deep doze ACTIVE followed by a light-doze broadcast with light idle off yields
        // ACTIVE, then INACTIVE.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if(locationAccess.isLightDeviceIdleMode()) {
                notifyDozeMode(DozeMode.ACTIVE);
            } else {
                notifyDozeMode(DozeMode.INACTIVE);
            }
        }
    }

    @Override
    void startListening() {
        Logger.log(tag, "Register ROPowerManagerChangedListener");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(dozeAction);
        intentFilter.addAction(lightDozeAction);
        intentFilter.addAction(powerSaveAction);
        registerReceiver2(intentFilter);
    }

    @Override
    void stopListening() {
        Logger.log(tag, "Unregister ROPowerManagerChangedListener");
        unregisterReceiver2();
    }

    @VisibleForTesting
    protected void notifyDozeMode(DozeMode dozeMode) {
        for (PowerManagerListener listener : getListeners()) {
            listener.onDozeModeChanged(dozeMode);
        }
    }

    @VisibleForTesting
    protected void notifyPowerSaveMode(PowerSaveMode powerSaveMode) {
        for (PowerManagerListener listener : getListeners()) {
            listener.onPowerSaveModeChanged(powerSaveMode);
        }
    }

}
