package com.tm.bgtraffic;

/** Bytes received and sent in one cell during one hour. */
class CellTraffic {
	int rxBytes;
	int txBytes;

	/** True when this hour carried more bytes in total than the other one. */
	boolean isGreater(final CellTraffic other) {
		return other == null || (long) rxBytes + txBytes > (long) other.rxBytes + other.txBytes;
	}
}
