/*
 * Reports device idle (doze) and power save modes to registered listeners as DozeState and
 * ActivityState values. The first addListener registers this receiver for the two mode-changed
 * broadcast actions. Each broadcast makes the matching update method read the current flag from
 * the power source and notify every listener, whether or not the flag changed. The constructor
 * runs both updates once. Idle state is read only on M or later, and power save state only on
 * LOLLIPOP or later.
 */
package com.tm.observer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.annotation.VisibleForTesting;

import com.tm.monitoring.Monitor;
import com.tm.monitoring.state.PowerManagerStates.ActivityState;
import com.tm.monitoring.state.PowerManagerStates.DozeState;
import com.tm.system.ManagerProvider;
import com.tm.system.manager.PowerSource;
import com.tm.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ROPowerManagerObserver extends ROObservable {

	/**
	 * Action strings used both in the filter and in onReceive; each one selects one update method.
	 */
	private final String deviceIdleAction = "android.os.action.DEVICE_IDLE_MODE_CHANGED";
	private final String powerSaveAction = "android.os.action.POWER_SAVE_MODE_CHANGED";

    private List<PowerManagerChangedListener> listeners;
    private Context context;

    private PowerSource powerSource;


    ROPowerManagerObserver(Context context) {
		listeners = new ArrayList<PowerManagerChangedListener>();
		tag += getClass().getName();
        this.context = context;

        powerSource = ManagerProvider.getPowerManager();
        // The listener list is still empty here, so these calls only read the power source.
        // Listeners added later receive nothing until the next broadcast.
        updateDeviceIdleState();
        updatePowerSaveState();
	}

	@Override
	int listenerCount() {
		return listeners.size();
	}

    @Override
    public void onReceive(Context _context, Intent intent) {
        try{
            if(intent != null) {

                // The two checks are independent, so each intent is tested against both actions; a
                // null action throws inside the try and is reported.
                if(intent.getAction().equals(deviceIdleAction)) {
                    updateDeviceIdleState();
                }

                if(intent.getAction().equals(powerSaveAction)) {
                    updatePowerSaveState();
                }
            }
        }
        catch (Exception e) {
            Monitor.reportException(e);
        }

    }


	private void updatePowerSaveState(){
        // A null source or an older platform means no notification at all, not an INACTIVE one.
        if(powerSource != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            boolean powerSaveStateActive = powerSource.isPowerSaveMode();
            // Every call notifies, so repeated broadcasts with an unchanged mode deliver the same
            // value again.
            if(powerSaveStateActive) {
                notifyPowerSaveState(ActivityState.ACTIVE);
            }
            else {
                notifyPowerSaveState(ActivityState.INACTIVE);
            }

        }
    }

	private void updateDeviceIdleState() {
        if(powerSource != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean deviceIdleActive = powerSource.isDeviceIdleMode();
            if(deviceIdleActive) {
                notifyDeviceIdleState(DozeState.ACTIVE);
            }
            else {
                notifyDeviceIdleState(DozeState.INACTIVE);
            }

        }
    }


	public void addListener(PowerManagerChangedListener listener) {
		synchronized (this) {
			// The receiver is registered once, when the first listener is added.
			if(listenerCount() == 0) {
				Logger.debug(tag, "Register ROPowerManagerChangedListener");
                IntentFilter filter = new IntentFilter();
                filter.addAction(deviceIdleAction);
                filter.addAction(powerSaveAction);
                registerFilter(filter, context);
			}

			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

    @VisibleForTesting
	protected void notifyDeviceIdleState(DozeState dozeState) {
		PowerManagerChangedListener[] registeredListeners = getListeners();
		if (registeredListeners != null) {
            for (PowerManagerChangedListener listener : registeredListeners) {
                listener.onDozeStateChanged(dozeState);
            }
		}

	}

    @VisibleForTesting
        protected void notifyPowerSaveState(ActivityState powerSaveMode) {
           PowerManagerChangedListener[] registeredListeners = getListeners();
           if (registeredListeners != null) {
            for (PowerManagerChangedListener listener : registeredListeners) {
                listener.onPowerSaveStateChanged(powerSaveMode);
            }
        }

    }

	/**
	 * Copy taken under the lock, so notification iterates without holding it.
	 */
	PowerManagerChangedListener[] getListeners() {
		synchronized (this) {
			PowerManagerChangedListener[] registeredListeners = new PowerManagerChangedListener[listeners.size()];
			listeners.toArray(registeredListeners);
            return registeredListeners;
		}
	}


}
