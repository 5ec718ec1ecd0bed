package com.tm.tracing;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * One block of an app's traffic: the counters at its last sample, the bytes counted from its start,
 * the network and display state it ran under, and its usage time. Cleansing scales the counted
 * bytes down to what the device total allows; the bytes taken away count as dropped.
 */
public class AppTraceEntry {
	private static final int TYPE_MOBILE = 1, TYPE_DISPLAY_ON = 2, TYPE_CLEANSED = 4;

	public long start;
	public long stop;
	public long countRxBytes;
	public long countTxBytes;
	public long stopRxBytes;
	public long stopTxBytes;
	public long usagetime;
	public int transferCounter;
	public boolean lastTransfer;
	public boolean isMobile;
	public boolean displayOn;
	public boolean isCleansed;
	public boolean isNotMergeable;
	private long uncleansedRx = -1;
	private long uncleansedTx = -1;

	public AppTraceEntry(long _time, long _rxBytes, long _txBytes, boolean _isMobile, boolean _displayOn) {
		start = stop = _time;
		stopRxBytes = _rxBytes;
		stopTxBytes = _txBytes;
		isMobile = _isMobile;
		displayOn = _displayOn;
	}

	/** Restores an entry as it was stored: its type holds network, display and cleansed state. */
	public AppTraceEntry(long _start, long _stop, long _countRx, long _stopRx, long _countTx, long _stopTx,
			int _type, long _usageTime, int _transferCounter, boolean _lastTransfer) {
		this(_stop, _stopRx, _stopTx, (_type & TYPE_MOBILE) != 0, (_type & TYPE_DISPLAY_ON) != 0);
		start = _start;
		countRxBytes = _countRx;
		countTxBytes = _countTx;
		isCleansed = (_type & TYPE_CLEANSED) != 0;
		usagetime = _usageTime;
		transferCounter = _transferCounter;
		lastTransfer = _lastTransfer;
	}

	public AppTraceEntry duplicate() {
		AppTraceEntry e = new AppTraceEntry(start, stop, countRxBytes, stopRxBytes, countTxBytes, stopTxBytes,
				getType(), usagetime, transferCounter, lastTransfer);
		e.isNotMergeable = isNotMergeable;
		e.uncleansedRx = uncleansedRx;
		e.uncleansedTx = uncleansedTx;
		return e;
	}

	public int getType() {
		return (isMobile ? TYPE_MOBILE : 0) | (displayOn ? TYPE_DISPLAY_ON : 0) | (isCleansed ? TYPE_CLEANSED : 0);
	}

	public boolean didConsumeData() {
		return countRxBytes > 0 || countTxBytes > 0;
	}

	public boolean getDisplay() {
		return displayOn;
	}

	public long getUsageTime() {
		return usagetime;
	}

	public boolean isCleansed() {
		return isCleansed;
	}

	public void setCleansed(boolean _cleansed) {
		isCleansed = _cleansed;
	}

	public long getDeltaRxBytes() {
		return countRxBytes;
	}

	public long getDeltaTxBytes() {
		return countTxBytes;
	}

	public long getRxBytesUncleansed() {
		return uncleansedRx >= 0 ? uncleansedRx : countRxBytes;
	}

	public long getTxBytesUncleansed() {
		return uncleansedTx >= 0 ? uncleansedTx : countTxBytes;
	}

	public long getDroppedRxBytes() {
		return getRxBytesUncleansed() - countRxBytes;
	}

	public long getDroppedTxBytes() {
		return getTxBytesUncleansed() - countTxBytes;
	}

	/** Divides the counted received bytes by the ratio of the apps' sum to the device total. */
	public void cleanseRx(double _ratio) {
		uncleansedRx = getRxBytesUncleansed();
		if (_ratio > 0) countRxBytes = (long) (countRxBytes / _ratio);
	}

	public void cleanseTx(double _ratio) {
		uncleansedTx = getTxBytesUncleansed();
		if (_ratio > 0) countTxBytes = (long) (countTxBytes / _ratio);
	}

	public boolean stateEqual(AppTraceEntry _other) {
		return isMobile == _other.isMobile && displayOn == _other.displayOn;
	}

	/** Folds a later entry into this one. */
	public void mergeWith(AppTraceEntry _other) {
		long rx = getRxBytesUncleansed() + _other.getRxBytesUncleansed();
		long tx = getTxBytesUncleansed() + _other.getTxBytesUncleansed();
		countRxBytes += _other.countRxBytes;
		countTxBytes += _other.countTxBytes;
		if (uncleansedRx >= 0 || _other.uncleansedRx >= 0) uncleansedRx = rx;
		if (uncleansedTx >= 0 || _other.uncleansedTx >= 0) uncleansedTx = tx;
		stop = Math.max(stop, _other.stop);
		stopRxBytes = _other.stopRxBytes;
		stopTxBytes = _other.stopTxBytes;
		usagetime += _other.usagetime;
		transferCounter += _other.transferCounter;
		lastTransfer = _other.lastTransfer;
	}

	/** Sets the calendar to the entry's start, the time its bytes are booked at. */
	public GregorianCalendar getRelevantDate(GregorianCalendar _cal) {
		_cal.setTimeInMillis(start);
		return _cal;
	}

	/** As above, moved into the month whose billing period (from _startday) holds the start. */
	public GregorianCalendar getRelevantDate(int _startday, GregorianCalendar _cal) {
		getRelevantDate(_cal);
		if (_cal.get(Calendar.DATE) < _startday) _cal.add(Calendar.MONTH, -1);
		return _cal;
	}

	/** True when the start lies in the monthly period that began on day _startday and holds now. */
	public boolean isInCurrentMonthlyPeriod(int _startday, Calendar _now, Calendar _relevant) {
		_relevant.setTimeInMillis(_now.getTimeInMillis());
		if (_relevant.get(Calendar.DATE) < _startday) _relevant.add(Calendar.MONTH, -1);
		_relevant.set(Calendar.DATE, Math.min(_startday, _relevant.getActualMaximum(Calendar.DATE)));
		return isSince(_relevant, _now);
	}

	/** True when the start lies in the week that began on weekday _startday and holds now. */
	public boolean isInCurrentWeeklyPeriod(int _startday, Calendar _now, Calendar _relevant) {
		_relevant.setTimeInMillis(_now.getTimeInMillis());
		for (int i = 0; i < 6 && _relevant.get(Calendar.DAY_OF_WEEK) != _startday; i++) _relevant.add(Calendar.DATE, -1);
		return isSince(_relevant, _now);
	}

	private boolean isSince(Calendar _periodStart, Calendar _now) {
		_periodStart.set(Calendar.HOUR_OF_DAY, 0);
		_periodStart.set(Calendar.MINUTE, 0);
		_periodStart.set(Calendar.SECOND, 0);
		_periodStart.set(Calendar.MILLISECOND, 0);
		return start >= _periodStart.getTimeInMillis() && start <= _now.getTimeInMillis();
	}
}
