package com.tm.monitoring;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tm.device.DeviceInfo;
import com.tm.storage.preferences.LocalPreferences;
import com.tm.tracking.ServiceEventTracker;
import com.tm.util.Logger;

public class RebootIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any failure goes to MonitoringCore.onException instead of escaping the broadcast.
        try {
            MonitoringCore.getInstance().getServiceEventTracker().track(ServiceEventTracker.EventType.OnStartFromRebootIntent);
            // Only SDK 26 and above notify the core of the reboot; every version still tracks the
            // event and counts the reboot.
            if (DeviceInfo.getSdkVersion() >= 26) MonitoringCore.getInstance().onRebootCompleted();
            int count = LocalPreferences.getRebootCount() + 1;
            LocalPreferences.setRebootCount(count);
            Logger.log("REBOOT_COMPLETED", "reboot counter " + count);
        } catch (Exception e) {
            MonitoringCore.onException(e);
        }
    }
}
