/*
 * Holds received and transmitted byte counters, split into mobile and Wi-Fi, that callers add to
 * and test for content.
 */
package com.tm.tracing;

import com.tm.util.LOG;
import com.tm.util.Tools;

public class DataBlock implements Cloneable {

	/**
	 * Object.clone copies the four long counters directly; on CloneNotSupportedException it logs
	 * and returns null.
	 */
	@Override
	public Object clone() {
		Object o = null;
		try {
			o = super.clone();
		} catch (CloneNotSupportedException e) {
			LOG.ee(TAG, getClass().getSimpleName() + ".clone() failed: " + e.getMessage());
		}
		return o;
	}

	/** Tag for logging */
	private final static String TAG = "RO.DataTrace";

	protected long RxBytesMobile;
	protected long TxBytesMobile;

	protected long RxBytesWifi;
	protected long TxBytesWifi;

	public DataBlock() {
		RxBytesMobile = 0;
		TxBytesMobile = 0;

		RxBytesWifi = 0;
		TxBytesWifi = 0;
	}

	public DataBlock(long _RxBytesMobile, long _TxBytesMobile,
					 long _RxBytesWifi, long _TxBytesWifi) {
		RxBytesMobile = _RxBytesMobile;
		TxBytesMobile = _TxBytesMobile;

		RxBytesWifi = _RxBytesWifi;
		TxBytesWifi = _TxBytesWifi;
	}

	/**
	 * True when any of the four counters is nonzero, so a freshly built block reports no data.
	 */
	protected boolean hasData() {
		return (RxBytesMobile != 0) || (TxBytesMobile != 0)
				|| (RxBytesWifi != 0) || (TxBytesWifi != 0);
	}

	/**
	 * _isMobile selects which pair of counters grows; the received and transmitted amounts are
	 * both added in one call.
	 */
	protected void addBytes(long _rxBytes, long _txBytes, boolean _isMobile) {

		if (_isMobile) {
			RxBytesMobile += _rxBytes;
			TxBytesMobile += _txBytes;
		} else {
			RxBytesWifi += _rxBytes;
			TxBytesWifi += _txBytes;
		}
	}

	public String toString(){
		String rxW = Tools.ToDataUnitString(RxBytesWifi,Tools.Format.INTEGER);
		String txW = Tools.ToDataUnitString(TxBytesWifi,Tools.Format.INTEGER);
                String rxM = Tools.ToDataUnitString(RxBytesMobile,Tools.Format.INTEGER);
                String txM = Tools.ToDataUnitString(TxBytesMobile,Tools.Format.INTEGER);
		// Shows Wi-Fi received/transmitted, two spaces, then mobile received/transmitted, each
		// formatted as an integer data unit.
		return (rxW + "/" + txW + "  " + rxM + "/" + txM);
	}
}
