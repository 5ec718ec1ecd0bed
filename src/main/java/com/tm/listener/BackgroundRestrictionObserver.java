/*
 * Relays the system broadcast announcing a change in background data restriction to listeners,
 * without any payload. The receiver is registered only when the permissions report background
 * throughput enabled. The inherited receiver calls onReceive2, which matches the action and
 * notifies each listener.
 */
package com.tm.listener;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tm.monitoring.CoreMediator;
import com.tm.util.Logger;

public class BackgroundRestrictionObserver extends BroadcastObserver<BackgroundRestrictionListener> {

    BackgroundRestrictionObserver(Context context) {
        super(context);
        // Appends the class name so log lines from onReceive2 identify this observer.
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

            // A null action makes the String switch throw NullPointerException, which the catch
            // reports instead of letting it escape the receiver.
            switch (action) {
                case "android.net.conn.RESTRICT_BACKGROUND_CHANGED":
                    notifyBackgroundRestriction();
                    break;
            }
        } catch (Exception ex) {
            CoreMediator.reportException(ex);
        }
    }

    @Override
    void startListening() {
        // If the check fails nothing is registered. stopListening still calls unregisterReceiver2,
        // whose IllegalArgumentException the base class ignores.
        if (CoreMediator.getPermissions().isBgTputEnabled()) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.RESTRICT_BACKGROUND_CHANGED");
            registerReceiver2(intentFilter);
        }
    }

    @Override
    void stopListening() {
        unregisterReceiver2();
    }

    /**
     * Synchronized on this observer, so two deliveries cannot interleave their listener loops.
     */
    private synchronized void notifyBackgroundRestriction() {
        for (BackgroundRestrictionListener listener : getListeners()) {
            listener.onBackgroundRestrictionChanged();
        }
    }
}
