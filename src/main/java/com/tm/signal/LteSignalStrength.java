package com.tm.signal;

import android.telephony.CellSignalStrengthLte;

/**
 * The signal sample of a registered LTE cell.
 */
public class LteSignalStrength extends SignalStrengthSample {

	public LteSignalStrength(CellSignalStrengthLte cell) {
		super(cell);
	}
}
