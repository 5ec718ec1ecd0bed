/*
 * Turns platform SignalStrength callbacks into SignalStrengthSample objects and hands each one to
 * every registered SignalStrengthListener. Listening for LISTEN_SIGNAL_STRENGTHS starts, through
 * ROPhoneStateObserver's polling methods, when the first listener arrives and stops once the list
 * is empty.
 */
package com.tm.observer;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.VisibleForTesting;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

import com.tm.monitoring.Monitor;
import com.tm.signal.SignalStrengthSample;
import com.tm.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ROSignalStrengthObserver extends ROPhoneStateObserver {

    private List<SignalStrengthListener> listeners = new ArrayList<>();

    ROSignalStrengthObserver() {
        tag += this.getClass().getName();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void onSignalStrengthsChanged2(SignalStrength signalStrength) {
        // The superclass handler runs first and outside the try block, so its failures are not
        // caught here.
        super.onSignalStrengthsChanged2(signalStrength);
        // Any exception while building the sample or inside a listener ends this round and goes to
        // Monitor.handleException, so listeners after a failing one miss this sample.
        try {
            Logger.debug(tag, "phone state listener called");
            SignalStrengthSample ss = new SignalStrengthSample(signalStrength);
            if (listeners != null) {
                Logger.debug(tag, "update signal level: " + ss.getDbm() + " dBm");
                notifyListeners(ss);
            }
        } catch (Exception e) {
            Monitor.handleException(e);
        }
    }

    /**
     * Polling starts when the count is zero before this listener is added; a listener already
     * present is ignored.
     */
    public void addListener(SignalStrengthListener listener) {
        synchronized (this) {
            if (listenerCount() == 0) {
                Logger.debug(tag, "Register ROSignalStrengthChangedListener");
                startPolling(PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            }
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(SignalStrengthListener listener) {
        synchronized (this) {
            listeners.remove(listener);
            if (listenerCount() == 0) {
                Logger.debug(tag, "Unregister ROSignalStrengthChangedListener");
                stopPolling(PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            }
        }
    }

    /**
     * Iterates a copy, so a listener may remove itself during its callback; unlike add and remove,
     * this runs without the lock.
     */
    @VisibleForTesting
    protected void notifyListeners(SignalStrengthSample ss) {
        SignalStrengthListener[] l = getListeners();
        if (l != null) {
            for (SignalStrengthListener x : l) {
                Logger.debug(tag, "update signal strength listener: " + x.getClass().getName());
                x.onSignalStrengthChanged(ss);
            }
        }
    }

    SignalStrengthListener[] getListeners() {
        synchronized (this) {
            SignalStrengthListener[] result = new SignalStrengthListener[listeners.size()];
            listeners.toArray(result);
            return result;
        }
    }

    @Override
    int listenerCount() {
        return listeners.size();
    }
}
