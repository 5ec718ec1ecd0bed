package com.tm.signal;

import android.telephony.CellSignalStrengthCdma;

/**
 * The signal sample of a registered CDMA cell.
 */
public class CdmaSignalStrength extends SignalStrengthSample {

	public CdmaSignalStrength(CellSignalStrengthCdma cell) {
		super(cell);
	}
}
