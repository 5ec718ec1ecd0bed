/*
 * Forwards data connection state and network type pairs from the phone-state feed to listeners. It
 * listens only while the matching flag is registered.
 */
package com.tm.listener;

import android.support.annotation.VisibleForTesting;
import android.telephony.PhoneStateListener;

import com.tm.util.Logger;

public class DataConnectionObserver extends PhoneStateObserver<DataConnectionListener> {

    DataConnectionObserver() {
        super();
    }

    @Override
    public void onDataConnectionStateChanged2(int state, int networkType) {
        notifyDataConnectionState(state, networkType);
    }

    @VisibleForTesting
    protected void notifyDataConnectionState(int state, int networkType) {
        for (DataConnectionListener listener : getListeners()) {
            listener.onDataConnectionStateChanged(state, networkType);
        }
    }

    @Override
    void startListening() {
        Logger.log(tag, "Register RODataConnectionStateChangedListener");
        registerFlags(PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
    }

    @Override
    void stopListening() {
        Logger.log(tag, "Unregister RODataConnectionStateChangedListener");
        unregisterFlags(PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
    }
}
