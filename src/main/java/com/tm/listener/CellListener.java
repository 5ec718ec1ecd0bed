/*
 * Receives signal, full snapshot and cell-location updates from CellInfoObserver.
 */
package com.tm.listener;

import com.tm.cell.CellData;
import com.tm.cell.CellSnapshot;
import com.tm.signal.SignalInfo;

public interface CellListener {
    void onSignalStrengthChanged(SignalInfo signal);
    void onCellInfoChanged(CellSnapshot cellSnapshot);
    void onCellLocationChanged(CellData currentCell);
}
