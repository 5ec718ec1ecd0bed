/*
 * Converts each platform SignalStrength update into SignalInfo and passes it to package-internal
 * listeners. It listens only while the signal-strengths flag is registered.
 */
package com.tm.listener;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.VisibleForTesting;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

import com.tm.monitoring.CoreMediator;
import com.tm.signal.SignalInfo;
import com.tm.util.Logger;

public class SignalStrengthObserver extends PhoneStateObserver<SignalStrengthListener> {

    SignalStrengthObserver() {
        super();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onSignalStrengthsChanged2(SignalStrength signalStrength) {
        // The base class handles the raw value first, before conversion.
        super.onSignalStrengthsChanged2(signalStrength);

        try {
            // If construction or logging throws, that update is reported and dropped. Listeners
            // only ever see a SignalInfo that was built successfully.
            SignalInfo newInfo = new SignalInfo(signalStrength);
            Logger.log(tag, "update signal level: " + newInfo.getDbm() + " dBm");

            notifySignalStrength(newInfo);
        } catch (Exception ex) {
            CoreMediator.reportException(ex);
        }
    }

    @Override
    void startListening() {
        Logger.log(tag, "Register ROSignalStrengthChangedListener");
        registerFlags(PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    @Override
    void stopListening() {
        Logger.log(tag, "Unregister ROSignalStrengthChangedListener");
        unregisterFlags(PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    @VisibleForTesting
    protected void notifySignalStrength(SignalInfo signalInfo) {
        for (SignalStrengthListener listener : getListeners()) {
            listener.onSignalStrengthChanged2(signalInfo);
        }
    }
}
