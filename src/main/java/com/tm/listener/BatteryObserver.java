/*
 * Forwards each battery-changed broadcast intent, unmodified, to all listeners. It registers for
 * that single action while listening is active.
 */
package com.tm.listener;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tm.monitoring.CoreMediator;

public class BatteryObserver extends BroadcastObserver<BatteryListener> {

    BatteryObserver(Context context) {
        super(context);
    }

    @Override
    public void onReceive2(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        try {
            String action = intent.getAction();
            // A null action throws on equals. The catch reports it rather than letting it leave
            // the receiver.
            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                notifyBatteryChanged(intent);
            }
        } catch (Exception ex) {
            CoreMediator.reportException(ex);
        }
    }

    @Override
    void startListening() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver2(intentFilter);
    }

    @Override
    void stopListening() {
        unregisterReceiver2();
    }

    /**
     * Listeners get the raw Intent and read the battery extras themselves.
     */
    private synchronized void notifyBatteryChanged(Intent intent) {
        for (BatteryListener listener : getListeners()) {
            listener.onBatteryChanged(intent);
        }
    }

}
