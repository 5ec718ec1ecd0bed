package com.tm.observer;

import android.telephony.CellInfo;

import java.util.List;

/**
 * Told of each cell info change.
 */
public interface CellInfoChangedListener {
	void onCellInfoChanged(List<CellInfo> cellInfo);
}
