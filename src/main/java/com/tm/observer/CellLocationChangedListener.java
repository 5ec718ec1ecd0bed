package com.tm.observer;

import android.telephony.CellLocation;

/**
 * Told of each cell location change.
 */
public interface CellLocationChangedListener {
	void onCellLocationChanged(CellLocation cellLocation);
}
