package com.tm.traffic2;

import android.os.Build;
import android.support.annotation.NonNull;
import android.telephony.CellInfo;

import com.tm.cell.CellData;
import com.tm.cell.CellSnapshot;
import com.tm.system.SystemInfo;
import com.tm.listener.CellListener;
import com.tm.monitoring.CoreMediator;
import com.tm.signal.SignalInfo;
import com.tm.platform.ServiceLocator;
import com.tm.platform.api.NetworkState;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the most recent cell snapshots reported through the listener, grouped by arrival within
 * one second.
 */
public class CellInfoCache implements CellListener {
    private List<CellSnapshot> recentCells = new ArrayList<>(2);

    public CellInfoCache() {
        CoreMediator.getInstance().getLocationTracker().registerCellListener(this);
    }

    /**
     * A new snapshot keeps only other cells seen within 1000 ms of it, and replaces any older
     * snapshot of the same cell. For example, A at 0 ms and B at 500 ms are both kept, while C at
     * 1600 ms drops both.
     */
    private synchronized void addCellInfo(CellSnapshot cdma) {
        try {
            List<CellSnapshot> tmpList = new ArrayList<>();

            // Keep other cells seen within one second of the new one
            for (CellSnapshot t : recentCells) {
                if (Math.abs(t.getTimeStamp() - cdma.getTimeStamp()) < 1000
                        && !t.getCellData().equals(cdma.getCellData())) {
                    tmpList.add(t);
                }
            }
            recentCells.clear();
            recentCells.addAll(tmpList);
            recentCells.add(cdma);
        } catch (Exception ex) {
            CoreMediator.reportException(ex);
        }
    }


    @Override
    public void onCellLocationChanged(CellData loc) {
    }

    @Override
    public void onCellInfoChanged(CellSnapshot cellInfo) {
        addCellInfo(cellInfo);
    }

    @Override
    public void onSignalStrengthChanged(SignalInfo sSignal) {
    }


    /**
     * Returns the known cells
     *
     * @return the cells
     */
    public synchronized List<CellSnapshot> getCells() {
        // Returns a copy of the internal list, taken under the lock used by addCellInfo.
        return new ArrayList<>(recentCells);
    }

    /**
     * Returns a copy of recent cell info snapshots that match the given service type.
     *
     * @param serviceType The service type(s) to match cells by.
     * @return The list of matching cells (in memory, not from DB). May be empty but never null.
     */
    @NonNull
    public synchronized List<CellSnapshot> getCellsByType(CellSnapshot.ServiceType serviceType) {
        List<CellSnapshot> matches = new ArrayList<>();
        for (CellSnapshot cell : recentCells) {
            if (cell.getCellData().hasServiceType(serviceType)) {
                matches.add(cell);
            }
        }
        return matches;
    }

    /**
     * Retrieves the cells of the given service type(s) in range, through the telephony API.
     *
     * @param serviceType The service type to return cells for.
     * @return New list of cells, potentially empty but never null.
     */
    @NonNull
    public static List<CellSnapshot> fetchCells(CellSnapshot.ServiceType serviceType) {
        List<CellSnapshot> matches = new ArrayList<>();
        int SDK_INT = ServiceLocator.getSdkVersion();
        // getAllCellInfo needs API 17. Older devices get an empty list.
        if (SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            NetworkState subscription = ServiceLocator.getSubscription();
            if (subscription != null) {
                List<CellInfo> cells = subscription.getAllCellInfo();
                for (CellInfo cell : cells) {
                    // Each snapshot is stamped with the time it was built, not the time the cell
                    // was measured.
                    CellSnapshot snapshot = new CellSnapshot(SystemInfo.getCurrentTimestamp(), cell, CellSnapshot.SnapshotSource.CELL_INFO);
                    if (snapshot.getCellData().hasServiceType(serviceType)) {
                        matches.add(snapshot);
                    }
                }
            }

        }
        return matches;
    }
}
