/*
 * Tracks the roaming state held in CoreMediator's metrics cache and tells RoamingListeners when it
 * changes. It has no platform source of its own. When its first listener arrives, it records the
 * current state and subscribes itself for cell, battery and session events on CoreMediator's
 * ListenerRegistry, and any screen-on, cell-location or battery event triggers a re-read.
 * Listeners hear only changes, never the starting state.
 */
package com.tm.listener;

import android.content.Intent;
import android.support.annotation.VisibleForTesting;

import com.tm.cell.CellData;
import com.tm.cell.CellSnapshot;
import com.tm.monitoring.CoreMediator;
import com.tm.roaming.RoamingDetector.RoamingState;
import com.tm.signal.SignalInfo;
import com.tm.util.Logger;

/**
 * Observer which observes roaming state. If the roaming state is changed
 * internally, a registred listener is notified.
 */
public class RoamingObserver extends Observable<RoamingListener> implements BatteryListener, CellListener, SessionListener {

    /**
     * Last state seen; each fresh read is compared with it, so repeated events with an unchanged
     * state stay silent.
     */
    private RoamingState roamingState = RoamingState.UNKNOWN;

    RoamingObserver() {
    }

    @Override
    void startListening() {
        Logger.log(tag, "Register RORoamingStateChangedListener");
        roamingState = CoreMediator.getInstance().getMetricsCache().getRoamingState();
        ListenerRegistry locationTracker = CoreMediator.getInstance().getLocationTracker();
        if (locationTracker != null) {
            // The casts pick the register overload, since this class implements three listener
            // types.
            locationTracker.register((CellListener) this);
            locationTracker.register((BatteryListener) this);
            locationTracker.register((SessionListener) this);
        }
    }

    @Override
    void stopListening() {
        Logger.log(tag, "Unregister RORoamingStateChangedListener");
        ListenerRegistry locationTracker = CoreMediator.getInstance().getLocationTracker();
        if (locationTracker != null) {
            locationTracker.unregister((CellListener) this);
            locationTracker.unregister((BatteryListener) this);
            locationTracker.unregister((SessionListener) this);
        }
    }

    @Override
    public void onSessionEnded(PhoneStateEvents.StateChange event) {
        // not needed
    }

    @Override
    public void onScreenOn(PhoneStateEvents.StateChange event) {
        updateRoamingState();
    }

    @Override
    public void onCellLocationChanged(CellData cellLocation) {
        updateRoamingState();
    }

    /**
     * Cell info and signal strength updates do not trigger a re-read.
     */
    @Override
    public void onCellInfoChanged(CellSnapshot cellInfo) {
        // not needed
    }

    @Override
    public void onSignalStrengthChanged(SignalInfo signalStrength) {
        // not needed
    }

    @Override
    public void onBatteryChanged(Intent batteryChangedIntent) {
        updateRoamingState();
    }

    private void updateRoamingState() {
        try {
            RoamingState newState = CoreMediator.getInstance().getMetricsCache().getRoamingState();
            // Example: with UNKNOWN cached, a read of UNKNOWN sends nothing, while any other value
            // is stored and sent once to every listener.
            if (roamingState != newState) {
                roamingState = newState;
                notifyRoamingState(roamingState);
            }
        } catch (Exception e) {
            CoreMediator.reportException(e);
        }
    }

    @VisibleForTesting
    protected void notifyRoamingState(RoamingState roamingState) {
        for (RoamingListener listener : getListeners()) {
            listener.onRoamingChanged(roamingState);
        }
    }
}
