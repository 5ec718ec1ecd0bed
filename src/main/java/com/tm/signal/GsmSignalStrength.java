package com.tm.signal;

import android.telephony.CellSignalStrengthGsm;

/**
 * The signal sample of a registered GSM cell.
 */
public class GsmSignalStrength extends SignalStrengthSample {

	public GsmSignalStrength(CellSignalStrengthGsm cell) {
		super(cell);
	}
}
