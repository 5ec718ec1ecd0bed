/*
 * Package-internal callback carrying the current cell as CellData.
 */
package com.tm.listener;

import com.tm.cell.CellData;

interface CellLocationListener {
    void onCellLocationChanged3(CellData cellData);
}
