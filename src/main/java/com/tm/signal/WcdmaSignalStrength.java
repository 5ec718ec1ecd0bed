package com.tm.signal;

import android.telephony.CellSignalStrengthWcdma;

/**
 * The signal sample of a registered WCDMA cell.
 */
public class WcdmaSignalStrength extends SignalStrengthSample {

	public WcdmaSignalStrength(CellSignalStrengthWcdma cell) {
		super(cell);
	}
}
