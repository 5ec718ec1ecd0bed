/*
 * Merges several cell sources into CellSnapshot updates for CellListeners. It receives the
 * platform cell-info list through PhoneStateObserver and also subscribes itself to the location
 * tracker's signal-strength and cell-location feeds. When the network state reports isSuspended,
 * those feeds are answered by re-reading the full cell-info list. Otherwise each feed produces one
 * snapshot, from the aggregated signal or the given cell. notifyCellUpdate fans every snapshot
 * out, adding the narrower callbacks only when the snapshot's source matches.
 */
package com.tm.listener;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.annotation.VisibleForTesting;
import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;

import com.tm.cell.CellData;
import com.tm.cell.CellSnapshot;
import com.tm.cell.CellSnapshot.SnapshotSource;
import com.tm.monitoring.CoreMediator;
import com.tm.platform.ServiceLocator;
import com.tm.platform.api.NetworkState;
import com.tm.signal.SignalInfo;
import com.tm.signal.SignalTracker;
import com.tm.system.SystemInfo;
import com.tm.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class CellInfoObserver extends PhoneStateObserver<CellListener> implements SignalStrengthListener, CellLocationListener {
    /**
     * Holds signal state across updates and is fed by both the signal feed and the current
     * cell-info list.
     */
    private SignalTracker signalAggregator = new SignalTracker();
    /**
     * Read once at construction. Every entry point except onCellInfosChanged returns early when it
     * is null.
     */
    private NetworkState networkState = ServiceLocator.getSubscription();

    CellInfoObserver() {
        super();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onCellInfosChanged(List<CellInfo> list) {
        super.onCellInfosChanged(list);

        // the complete list is passed on once at least one cell is registered
        List<CellInfo> registeredCells = new ArrayList<>();
        // Cells are collected only to test for emptiness. Example: three cells with none
        // registered are dropped, while one registered among three sends all three.
        for (CellInfo cellInfo : list) {
            if (cellInfo.isRegistered()) {
                registeredCells.add(cellInfo);
            }
        }

        if (!registeredCells.isEmpty()) {
            notifyCellInfoList(SnapshotSource.CELL_INFO, list);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void notifyCellInfoType(SnapshotSource type) {
        // Without network state there is no list to read, so the trigger is dropped.
        if (networkState == null) {
            return;
        }
        List<CellInfo> cellInfos = networkState.getCellInfos();
        notifyCellInfoList(type, cellInfos);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void notifyCellInfoList(SnapshotSource type, List<CellInfo> list) {
        long timestamp = SystemInfo.getCurrentTimestamp();
        // An empty list sends nothing. Below API 17, every snapshot shares the timestamp read once
        // before the loop.
        for (CellInfo info : list) {
            // From API 17, each snapshot instead uses the cell's own timestamp.
            if (ServiceLocator.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                timestamp = info.getTimeStamp();
            }

            CellSnapshot snapshot = new CellSnapshot(timestamp, info,
                    type);
            notifyCellUpdate(snapshot);
        }
    }

    @Override
    public void onSignalStrengthChanged2(SignalInfo signalInfo) {
        if (networkState == null)
            return;

        // While suspended, the signal value is not used; a fresh cell-info list is sent, tagged
        // SIGNAL_STRENGTH.
        if (networkState.isSuspended()) {
            notifyCellInfoType(SnapshotSource.SIGNAL_STRENGTH);
        } else {
            // The new signal is applied first, then the cell-info list, and the snapshot takes
            // getCurrentSignal only after both updates.
            signalAggregator.updateSignal(signalInfo);
            signalAggregator.updateFromCellInfo(networkState.getCellInfos());
            notifyCellUpdate(new CellSnapshot(
                    SystemInfo.getCurrentTimestamp(),
                    signalAggregator.getCurrentSignal(),
                    CoreMediator.getCellData(networkState),
                    SnapshotSource.SIGNAL_STRENGTH));
        }
    }

    @Override
    public void onCellLocationChanged3(CellData currentCell) {
        if (networkState == null)
            return;

        // Same split as the signal path, with the refreshed list tagged CELL_LOCATION.
        if (networkState.isSuspended()) {
            notifyCellInfoType(SnapshotSource.CELL_LOCATION);
        } else {
            // Outside suspension, the snapshot carries a newly constructed SignalInfo alongside
            // the given cell.
            notifyCellUpdate(new CellSnapshot(
                    SystemInfo.getCurrentTimestamp(),
                    new SignalInfo(),
                    currentCell,
                    SnapshotSource.CELL_LOCATION));
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    void startListening() {
        Logger.log(tag, "Register ROCellInfoChangedListener");

        if (networkState == null)
            return;

        // Native cell-info callbacks are requested only while suspended. The two tracker
        // subscriptions below are added in every case.
        if (networkState.isSuspended()) {
            registerFlags(PhoneStateListener.LISTEN_CELL_INFO);
        }
        CoreMediator.getInstance().getLocationTracker().addSignalStrengthListener(this);
        CoreMediator.getInstance().getLocationTracker().addCellLocationListener(this);
    }

    @Override
    void stopListening() {
        Logger.log(tag, "Unregister ROCellInfoChangedListener");

        // Below API 17, nothing is unregistered, including the tracker subscriptions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            unregisterFlags(PhoneStateListener.LISTEN_CELL_INFO);
            CoreMediator.getInstance().getLocationTracker().removeSignalStrengthListener(this);
            CoreMediator.getInstance().getLocationTracker().removeCellLocationListener(this);
        }
    }

    @VisibleForTesting
    protected void notifyCellUpdate(CellSnapshot cell) {
        for (CellListener cellListener : getListeners()) {
            // Every listener always gets onCellInfoChanged. Example: a CELL_INFO snapshot reaches
            // only that callback, while a SIGNAL_STRENGTH one also reaches
            // onSignalStrengthChanged.
            if (cell.matchesSource(SnapshotSource.SIGNAL_STRENGTH)) {
                cellListener.onSignalStrengthChanged(cell.getSignal());
            }

            if (cell.matchesSource(SnapshotSource.CELL_LOCATION)) {
                cellListener.onCellLocationChanged(cell.getCellData());
            }

            cellListener.onCellInfoChanged(cell);
        }
    }
}
