/*
 * Receives VoLTE service-state updates sent as in-process broadcasts and passes the timestamp and
 * state string to listeners. Unlike the other broadcast observers here, it registers the inherited
 * receiver with LocalBroadcastManager instead of the context. Only broadcasts sent through
 * LocalBroadcastManager in the same process therefore reach it. onReceive2 accepts only the VoLTE
 * action carrying both extras.
 */
package com.tm.listener;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.VisibleForTesting;
import android.support.v4.content.LocalBroadcastManager;

import com.tm.monitoring.CoreMediator;
import com.tm.util.Logger;

public class VolteObserver extends BroadcastObserver<VolteListener> {

    /**
     * Action and extra keys that a local sender must use for an update to be accepted.
     */
    private final String volteAction = "com.ro.tmc.volte.ssc";
    private final String ssiExtra = "EXTRA_VOLTE_SSI";
    private final String timestampExtra = "EXTRA_VOLTE_TIMESTAMP";

    private final String testInfoExtra = "EXTRA_TEST_INFO";

    /**
     * Also registered in the filter. Intents with this action are delivered but match no branch in
     * onReceive2.
     */
    private final String tcAction = "com.ro.tmc.tc";

    private final String extendedAvailableExtra = "EXTRA_EXTENDED_API_AVAILABLE";
    private final String extendedRegisteredExtra = "EXTRA_EXTENDED_API_REGISTERED";

    public VolteObserver(Context context) {
        super(context);
    }

    @Override
    public void onReceive2(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        try {
            String receivedAction = intent.getAction();

            // Requires a non-null action and a non-null extras bundle before any key is checked.
            if (receivedAction != null && intent.getExtras() != null) {
                if (receivedAction.equals(volteAction)
                        && intent.hasExtra(ssiExtra)
                        && intent.hasExtra(timestampExtra)) {
                    String ssi = intent.getStringExtra(ssiExtra);
                    // A null SSI is passed on as the literal string "null", so listeners never
                    // receive null.
                    String state = ssi == null ? "null" : ssi;
                    // The key is known to be present. The default 0 applies only if the stored
                    // value is not a long.
                    long timestamp = intent.getLongExtra(timestampExtra, 0);
                    notifyVolteState(timestamp, state);
                }
            }
        } catch (Exception ex) {
            CoreMediator.reportException(ex);
        }
    }

    @VisibleForTesting
    protected void notifyVolteState(long timeStamp, String ssi) {
        for (VolteListener listener : getListeners()) {
            listener.onVolteStateChanged(timeStamp, ssi);
        }
    }

    @Override
    void startListening() {
        Logger.log(tag, "Register ROVoLteServiceStateChangedListener");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(volteAction);
        intentFilter.addAction(tcAction);

        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
    }

    @Override
    void stopListening() {
        Logger.log(tag, "Unregister ROVoLteServiceStateChangedListener");

        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }
}
