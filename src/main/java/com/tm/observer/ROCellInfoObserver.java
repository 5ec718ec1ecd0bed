/*
 * Delivers cell info lists from the shared phone state listener to registered cell info listeners.
 * Adding the first listener asks the base class to listen for LISTEN_CELL_INFO, and removing the
 * last one drops that event; both happen only on JELLY_BEAN_MR2 or later. The base listener's
 * onCellInfoChanged reaches onCellInfoChanged2 here, which passes the list to a copied array of
 * listeners.
 */
package com.tm.observer;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.VisibleForTesting;
import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;

import com.tm.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ROCellInfoObserver extends ROPhoneStateObserver {

    private List<CellInfoChangedListener> listeners;

    ROCellInfoObserver() {
        listeners = new ArrayList<CellInfoChangedListener>();
        tag += getClass().getName();
    }

    @Override
    int listenerCount() {
        return listeners.size();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void onCellInfoChanged2(List<CellInfo> cellInfo) {
        // The base hook is empty; calling it keeps the chain intact before notifying.
        super.onCellInfoChanged2(cellInfo);
        notifyCellInfo(cellInfo);
    }

    public void addListener(CellInfoChangedListener listener) {
        synchronized (this) {
            if(listenerCount() == 0) {
                Logger.debug(tag, "Register ROCellInfoChangedListener");
                // Gated one level above the JELLY_BEAN_MR1 that the callback targets, so on MR1
                // itself the listener is stored but no cell info event is requested.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    registerEvent(PhoneStateListener.LISTEN_CELL_INFO);
                }
            }

            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(CellInfoChangedListener listener) {
        synchronized (this) {
            listeners.remove(listener);

            // Only the last removal unregisters. Removing an unknown listener while the list is
            // empty repeats the unregister, which the base ignores because the event is no longer
            // recorded.
            if(listenerCount() == 0) {
                Logger.debug(tag, "Unregister ROCellInfoChangedListener");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    unregisterEvent(PhoneStateListener.LISTEN_CELL_INFO);
                }
            }
        }
    }

    @VisibleForTesting
    protected void notifyCellInfo(List<CellInfo> cellInfo) {
        CellInfoChangedListener[] registeredListeners = getListeners();
        if (registeredListeners != null) {
            for (CellInfoChangedListener listener : registeredListeners) {
                listener.onCellInfoChanged(cellInfo);
            }
        }
    }


    CellInfoChangedListener[] getListeners() {
        synchronized (this) {
            CellInfoChangedListener[] registeredListeners = new CellInfoChangedListener[listeners.size()];
            listeners.toArray(registeredListeners);
            return registeredListeners;
        }
    }

}
