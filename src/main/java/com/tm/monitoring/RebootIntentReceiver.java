/*
 * Responds to a received broadcast by tracing a start-from-reboot event, telling CoreMediator the
 * reboot completed on Android O and later, and then bumping a persisted reboot counter.
 */
package com.tm.monitoring;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.tm.platform.ServiceLocator;
import com.tm.storage.prefs.Prefs;
import com.tm.traffic2.ServiceTrace;
import com.tm.util.Logger;

public class RebootIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any failure goes to CoreMediator.onException instead of escaping the broadcast.
        try {
            CoreMediator.getInstance().getServiceEventTracker().trace(ServiceTrace.ServiceEvent.OnStartFromRebootIntent);
            if (ServiceLocator.getSdkVersion() >= Build.VERSION_CODES.O) CoreMediator.getInstance().onRebootCompleted();
            // The count is read, increased and stored back, so a stored 3 becomes 4, which is also
            // what gets logged.
            int count = Prefs.getRebootCount() + 1;
            Prefs.setRebootCount(count);
            Logger.log("REBOOT_COMPLETED", "reboot counter " + count);
        } catch (Exception e) {
            CoreMediator.onException(e);
        }
    }
}
