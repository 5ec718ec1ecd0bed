package com.tm.tracing;

/**
 * Mobile and Wi-Fi bytes received and sent in one period (a day, week or month).
 */
public class Traffic_Entry {
	public long mobileRxBytes;
	public long mobileTxBytes;
	public long wifiRxBytes;
	public long wifiTxBytes;

	public void copy(Traffic_Entry _copy) {
		mobileRxBytes = _copy.mobileRxBytes;
		mobileTxBytes = _copy.mobileTxBytes;
		wifiRxBytes = _copy.wifiRxBytes;
		wifiTxBytes = _copy.wifiTxBytes;
	}

	public void addDelta(Traffic_Entry _delta) {
		mobileRxBytes += _delta.mobileRxBytes;
		mobileTxBytes += _delta.mobileTxBytes;
		wifiRxBytes += _delta.wifiRxBytes;
		wifiTxBytes += _delta.wifiTxBytes;
	}
}
