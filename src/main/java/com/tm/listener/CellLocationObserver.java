/*
 * Turns native cell-location callbacks into CellData for package-internal listeners. The
 * CellLocation the platform passes in is not used. The current cell is read through CoreMediator
 * from the network state captured at construction.
 */
package com.tm.listener;

import android.support.annotation.VisibleForTesting;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;

import com.tm.cell.CellData;
import com.tm.monitoring.CoreMediator;
import com.tm.platform.ServiceLocator;
import com.tm.platform.api.NetworkState;
import com.tm.util.Logger;

public class CellLocationObserver extends PhoneStateObserver<CellLocationListener> {

    private NetworkState phoneState;

    CellLocationObserver() {
        super();
        phoneState = ServiceLocator.getSubscription();
    }

    @Override
    public void onCellLocationChanged4(CellLocation location) {
        // Each callback yields whatever CoreMediator derives from phoneState at that moment, not
        // from the argument.
        notifyCellLocation(CoreMediator.getCellData(phoneState));
    }

    @Override
    void startListening() {
        Logger.log(tag, "Register ROCellLocationChangedListener (native)");
        // Listening means adding the cell-location flag to the shared phone-state registration.
        registerFlags(PhoneStateListener.LISTEN_CELL_LOCATION);
    }

    @Override
    void stopListening() {
        Logger.log(tag, "Unregister ROCellLocationChangedListener (native)");
        unregisterFlags(PhoneStateListener.LISTEN_CELL_LOCATION);
    }

    @VisibleForTesting
    protected void notifyCellLocation(CellData currentCell) {
        for (CellLocationListener listener : getListeners()) {
            listener.onCellLocationChanged3(currentCell);
        }
    }
}
