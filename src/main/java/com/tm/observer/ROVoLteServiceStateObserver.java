/*
 * Listens through LocalBroadcastManager for two in-app broadcast actions: a VoLTE service state
 * change and a test-control message. State-change broadcasts that carry both the state string and
 * a timestamp go to every VoLteServiceStateListener; every other extra is only logged. The
 * receiver is registered for both actions when the first listener is added.
 */
package com.tm.observer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.VisibleForTesting;
import android.support.v4.content.LocalBroadcastManager;

import com.tm.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks intents of the VoLTE test
 *  Fields:
 *      logTag - message tag, value: RO.VOLTE.SERVICE.STATE.OBSERVER
 *      volteSscAction - value of volte service state change intent
 */
public class ROVoLteServiceStateObserver extends ROObservable {

    protected String logTag = "RO.VOLTE.SERVICE.STATE.OBSERVER";
    private final String volteSscAction = "com.ro.tmc.volte.ssc";
    private final String volteSsiExtraKey = "EXTRA_VOLTE_SSI";
    private final String volteTimestampExtraKey = "EXTRA_VOLTE_TIMESTAMP";

    private final String tcAction = "com.ro.tmc.tc";
    private final String testInfoExtraKey = "EXTRA_TEST_INFO";

    private final String extendedApiAvailableExtraKey = "EXTRA_EXTENDED_API_AVAILABLE";
    private final String extendedApiRegisteredExtraKey = "EXTRA_EXTENDED_API_REGISTERED";

    private List<VoLteServiceStateListener> listeners = new ArrayList<>();
    private Context context;

    /**
     * Unlike the other observers this one logs under logTag rather than tag, and keeps the context
     * only to reach the LocalBroadcastManager.
     */
    public ROVoLteServiceStateObserver(Context ctx) {
        context = ctx;
    }

    @Override
    public void onReceive (Context context, Intent intent) {
        if (intent == null)
            return;
        String action = intent.getAction();
        // Broadcasts without extras are dropped, since every handled case reads its data from
        // them.
        if (action == null || intent.getExtras() == null)
            return;
        String logInformation = "null";

        switch (action) {
            case volteSscAction:
                // Listeners are notified only when both extras are present; a null state string is
                // passed on as the text "null", and a timestamp stored under another type reads as
                // 0.
                if(intent.hasExtra(volteSsiExtraKey) && intent.hasExtra(volteTimestampExtraKey)) {
                    logInformation = intent.getStringExtra(volteSsiExtraKey);
                    if (logInformation == null) {
                        logInformation = "null";
                    }
                    long timestamp = intent.getLongExtra(volteTimestampExtraKey, 0);
                    notifyVolteState(timestamp, logInformation);
                }

                // These two extras only change the logged text; when both are present, the
                // registered-API value is the one logged.
                if (intent.hasExtra(extendedApiAvailableExtraKey)) {
                    logInformation = intent.getStringExtra(extendedApiAvailableExtraKey);
                }
                if (intent.hasExtra(extendedApiRegisteredExtraKey)) {
                    logInformation = intent.getStringExtra(extendedApiRegisteredExtraKey);
                }
                break;
            case tcAction:
                // The test-control action never reaches listeners; when both extras are present,
                // the test info, read as a long with -1 as fallback, replaces the state text in
                // the log.
                if (intent.hasExtra("EXTRA_TMS_STATE")) {
                    logInformation = intent.getStringExtra("EXTRA_TMS_STATE");
                }
                if (intent.hasExtra(testInfoExtraKey)) {
                    logInformation = Long.toString(intent.getLongExtra(testInfoExtraKey, -1));
                }
                break;
        }

        Logger.debug(logTag, "Message received in ROVoLteServiceStateObserver.");
        Logger.debug(logTag, "action: "+ action + " extra: " + logInformation);
    }

    @VisibleForTesting
    protected void notifyVolteState(long timestamp, String state) {
        VoLteServiceStateListener[] l = getListeners();
        if (l != null) {
            for (VoLteServiceStateListener x : l) {
                x.onVoLteServiceStateChanged(timestamp, state);
            }
        }
    }

    public void addListener(VoLteServiceStateListener listener) {
        synchronized (this) {
            if (listenerCount() == 0) {
                Logger.debug(logTag, "Register ROVoLteServiceStateChangedListener");
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction (volteSscAction);
                intentFilter.addAction (tcAction);
                // Runs once, when the count is zero before this listener is added; this observer
                // is itself the receiver.
                LocalBroadcastManager.getInstance(context).registerReceiver(this, intentFilter);
            }
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    VoLteServiceStateListener[] getListeners() {
        synchronized (this) {
            VoLteServiceStateListener[] result = new VoLteServiceStateListener[listeners.size()];
            listeners.toArray(result);
            return result;
        }
    }

    @Override
    int listenerCount () {
        return listeners.size();
    }
}
