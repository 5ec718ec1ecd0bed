package com.tm.device;

/** Sums of the received and sent bytes of the mobile and the Wi-Fi interfaces. */
public class TrafficCounter {
	private long mobileRx, mobileTx, wifiRx, wifiTx;

	public void reset() {
		mobileRx = mobileTx = wifiRx = wifiTx = 0;
	}

	public void addMobileBytes(long _rx, long _tx) {
		mobileRx += _rx;
		mobileTx += _tx;
	}

	public void addWifiBytes(long _rx, long _tx) {
		wifiRx += _rx;
		wifiTx += _tx;
	}

	public long getMobileRxBytes() {
		return mobileRx;
	}

	public long getMobileTxBytes() {
		return mobileTx;
	}

	public long getTotalRxBytes() {
		return mobileRx + wifiRx;
	}

	public long getTotalTxBytes() {
		return mobileTx + wifiTx;
	}
}
