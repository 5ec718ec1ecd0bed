/*
 * Tracks the roaming state reported by RoamingDetector and notifies listeners when it changes. It
 * observes other observers: when its first listener is added, it records the current roaming state
 * and subscribes itself through the ObserverHub to cell location, battery and display state
 * updates. Cell location changes, battery broadcasts and screen-on events each trigger a recheck;
 * screen-off does nothing. A recheck notifies only when the new state differs from the stored one.
 */
package com.tm.observer;

import android.content.Intent;
import android.support.annotation.VisibleForTesting;
import android.telephony.CellLocation;

import com.tm.monitoring.Monitor;
import com.tm.network.RoamingDetector;
import com.tm.system.ManagerProvider;
import com.tm.system.manager.CellInfoSnapshot;
import com.tm.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class RORoamingStateObserver extends ROObservable implements BatteryChangedListener, CellLocationChangedListener, DisplayStateChangedListener {
    /**
     * Last state seen. checkRoamingState2 compares against it and replaces it before notifying
     * listeners.
     */
    private RoamingDetector.RoamingState roamingState = RoamingDetector.RoamingState.UNKNOWN;

    private List<RoamingStateChangedListener> listeners;

    RORoamingStateObserver() {
        listeners = new ArrayList<RoamingStateChangedListener>();
        tag += getClass().getName();
    }

    @Override
    int listenerCount() {
        return listeners.size();
    }

    @Override
    public void onCellLocationChanged(CellLocation cellLocation) {
        checkRoamingState2();
    }

    @Override
    public void onBatteryChanged(Intent batteryStatus) {
        checkRoamingState2();
    }

    @Override
    public void onScreenOn(RODisplayStateObserver.DisplayState displayState) {
        checkRoamingState2();
    }

    @Override
    public void onScreenOff(RODisplayStateObserver.DisplayState displayState) {
    }

    public void addListener(RoamingStateChangedListener listener) {
        synchronized (this) {
            if(listenerCount() == 0) {
                Logger.debug(tag, "Register RORoamingStateChangedListener");
                // Taking the baseline here means a recheck notifies only on a change from the
                // state at registration; a device already roaming at that point is not reported.
                roamingState = RoamingDetector.getRoamingState();
                ObserverHub observerHub = Monitor.getInstance().getObserverHub();
                if(observerHub != null) {
                    // Subscriptions are made only on the first registration; from then on the
                    // hub's observers call onCellLocationChanged, onBatteryChanged and onScreenOn
                    // here.
                    observerHub.addCellLocationListener((CellLocationChangedListener)this);
                    observerHub.addBatteryListener((BatteryChangedListener)this);
                    observerHub.addDisplayStateListener((DisplayStateChangedListener)this);

                }
            }

            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    private void checkRoamingState2(){
        Logger.debug(tag, "checkRoamingState()");
        CellInfoSnapshot snapshot = ManagerProvider.getTelephonyManager();
        // Without a telephony source the recheck is skipped and the stored state stays as it was.
        if(snapshot != null) {
            try {

                RoamingDetector.RoamingState roamingState = RoamingDetector.getRoamingState();
                Logger.debug(tag, "current roaming state has value = " + roamingState);

                if (this.roamingState != roamingState) {
                    Logger.debug(tag, "previous roaming state has value = " + this.roamingState);
                    // Stored before notifying, so a recheck triggered from a listener's callback
                    // sees the new state as current and does not notify again.
                    this.roamingState = roamingState;
                    notifyRoamingState(roamingState);
                }
            }
            catch (Exception e) {
                Monitor.reportException(e);
            }
        }
    }


    @VisibleForTesting
    protected void notifyRoamingState(RoamingDetector.RoamingState roamingState) {
        RoamingStateChangedListener[] registeredListeners = getListeners();
        if (registeredListeners != null) {
            for (RoamingStateChangedListener listener : registeredListeners) {
                listener.onRoamingStateChanged(roamingState);
            }
        }
    }

    /**
     * Copy taken under the lock, so listeners may change the list during their callback.
     */
    RoamingStateChangedListener[] getListeners() {
        synchronized (this) {
            RoamingStateChangedListener[] registeredListeners = new RoamingStateChangedListener[listeners.size()];
            listeners.toArray(registeredListeners);
            return registeredListeners;
        }
    }

}
