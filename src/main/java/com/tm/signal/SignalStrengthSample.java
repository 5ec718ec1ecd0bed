package com.tm.signal;

import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;

/**
 * A signal sample of the middle generation's observers: a SignalInfo read from the phone's
 * signal strength or from one cell's.
 */
public class SignalStrengthSample extends SignalInfo {

	public SignalStrengthSample(SignalStrength signalStrength) {
		super(signalStrength);
	}

	SignalStrengthSample(CellSignalStrength cell) {
		super(cell);
	}
}
