/*
 * Passes phone data-activity direction codes, unchanged, to listeners while the data-activity flag
 * is registered.
 */
package com.tm.listener;

import android.support.annotation.VisibleForTesting;
import android.telephony.PhoneStateListener;

import com.tm.util.Logger;

public class DataActivityObserver extends PhoneStateObserver<DataActivityListener> {

    DataActivityObserver() {
        super();
    }

    @Override
    public void onDataActivityChanged(int direction) {
        // The base callback runs first, then every listener receives the same direction code.
        super.onDataActivityChanged(direction);
        notifyDataActivity(direction);
    }

    @Override
    void startListening() {
        Logger.log(tag, "Register RODataActivityChangedListener");
        registerFlags(PhoneStateListener.LISTEN_DATA_ACTIVITY);
    }

    @Override
    void stopListening() {
        Logger.log(tag, "Unregister RODataActivityChangedListener");
        unregisterFlags(PhoneStateListener.LISTEN_DATA_ACTIVITY);
    }

    @VisibleForTesting
    protected void notifyDataActivity(int direction) {
        for (DataActivityListener listener : getListeners()) {
            listener.onDataActivityChanged(direction);
        }
    }

}
