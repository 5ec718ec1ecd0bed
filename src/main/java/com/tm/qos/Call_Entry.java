/*
 * Records one call: a bit-packed type, the off-hook, connect, alert and hang-up times, signal
 * strings, byte counts, Wi-Fi scans and the serving cells seen, kept in order as Call_Handover
 * entries. The constructor stores the starting cell as the first entry, addHandover appends a
 * later cell, and replaceLast overwrites the latest. append serialises the whole call into one
 * brace-delimited text record, each handover writing its own H{...} block, and adds the attached
 * call-log entry when its timestamp is positive.
 */
package com.tm.qos;

import com.tm.monitoring.TMCoreMediator;
import com.tm.util.CellLocationContainer;
import com.tm.util.Tools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public class Call_Entry implements Iterable<Call_Handover> {

	/**
	 * mType layout: bits 0–1 give the direction (1 in, 2 out), bit 4 missed, bits 8–11 the result,
	 * bit 12 MRAB, and bits 16–17 indoor or outdoor.
	 */
	final static int IN=1;
	final static int OUT=2;
	final static int MISSED=1<<4;//16;
	final static int MRAB=1<<12;//4096;
	/**
	 * The result is a value within bits 8–11, not a set of independent flags: blocked is 0x300, so
	 * testing bit 8 alone would also match blocked calls.
	 */
	final static int RESULT_TYPE_MASK=0xF00; //3840
		final static int RESULT_TYPE_SUCCESSFUL=1<<8;
		final static int RESULT_TYPE_DROPPED=1<<9;
		final static int RESULT_TYPE_BLOCKED=1<<9 | 1<<8;
		final static int RESULT_TYPE_FAILED_ATTEMPT=1<<10;
	final static int USER_INDOOR=1<<16;
	final static int USER_OUTDOOR=1<<17;

	int mType = 0;
	int mDuration_int = 0;
	public int mDuration = 0;
	int mRingDuration = 0;
	long mTimestamp_OFFHOOK;
	long mTimestamp_RILCONNECT;
	/**
	 * Left at -1 when no alert time is recorded, and it is then written as AL{-1}.
	 */
	long mTimestamp_RILALERT = -1;
	long mTimestamp_HANGUP;
	String mSignal_start = "";
	String mSignal_end = "";
	String mDisconnect_Cause = null;
	String mFail_Cause = null;

	int rxBytes = 0;
	int txBytes = 0;
	int rxBytesPOST = 0;
	int txBytesPOST = 0;

	/**
	 * The first element is always the cell given to the constructor, so replaceLast never finds
	 * the list empty when it is reached after construction.
	 */
	ArrayList<Call_Handover> handovers = new ArrayList<Call_Handover>(3);

	int mlastServiceState;

	int wifiState;

	StringBuilder wifi_scan_start = null;
	StringBuilder wifi_scan_end = null;

	public int mLastLocationState = 0;

	StringBuilder io_detection = null;

	CallLogEntry mLog;

	public Call_Entry(CellLocationContainer _servingcell, String _networkOperator, boolean _roaming, String _signal,
			int _timestamp, int _networkType, int _handoverType)
	{
		Call_Handover entry = new Call_Handover();
		entry.cell.copy(_servingcell);
		entry.mNetworkOperator = _networkOperator;
		entry.mRoaming = _roaming;
		entry.signal = _signal;
		entry.timestamp = _timestamp;
		entry.mNetworkType = _networkType;
		entry.Type = _handoverType;

		handovers.add(entry);
	}

	public boolean isIN()
	{
		// Compares the two direction bits, so a value of 3 counts as neither in nor out.
		return (mType & 3) == IN;
	}
	public boolean isOUT()
	{
		return (mType & 3) == OUT;
	}
	public boolean isMissed()
	{
		return (mType & 16) ==  MISSED;
	}
	public boolean isFailed()
	{
		// For example, mType 0x302 masks to 0x300 (blocked), so the call counts as failed and not
		// as successful.
		int lResult = mType & RESULT_TYPE_MASK;
		return lResult == RESULT_TYPE_DROPPED || lResult == RESULT_TYPE_BLOCKED ||
				lResult == RESULT_TYPE_FAILED_ATTEMPT;
	}
	public boolean isSuccessful()
	{
		return (mType & RESULT_TYPE_MASK) == RESULT_TYPE_SUCCESSFUL;
	}
	public boolean isMRAB()
	{
		return (mType & MRAB) == MRAB;
	}
	public int getDuration()
	{
		return mDuration;
	}
	public long getTimestamp()
	{
		return mTimestamp_OFFHOOK;
	}

	public CallLogEntry getCallLog() {
		return mLog;
	}


	public void addHandover(CellLocationContainer _servingcell, String _networkOperator, boolean _roaming, String _signal,
			int _timestamp, int _networkType, int _handoverType)
	{
		Call_Handover entry = new Call_Handover();
		entry.cell.copy(_servingcell);
		entry.mNetworkOperator = _networkOperator;
		entry.mRoaming = _roaming;
		entry.signal = _signal;
		entry.timestamp = _timestamp;
		entry.mNetworkType = _networkType;
		entry.Type = _handoverType;

		handovers.add(entry);
	}

	public void replaceLast(CellLocationContainer _servingcell, String _networkOperator, boolean _roaming, String _signal,
			int _timestamp, int _networkType, int _handoverType)
	{
		// Does nothing on an empty list; otherwise it overwrites the newest entry in place rather
		// than adding one.
		int size = handovers.size()-1;
		if (size >= 0) {
			Call_Handover entry = handovers.get(size);
			entry.cell.copy(_servingcell);
			entry.mNetworkOperator = _networkOperator;
			entry.mRoaming = _roaming;
			entry.signal = _signal;
			entry.timestamp = _timestamp;
			entry.mNetworkType = _networkType;
			entry.Type = _handoverType;
		}
	}

	@Override
	public Iterator<Call_Handover> iterator() {
		return handovers.iterator();
	}

	public void append(StringBuilder sb) {
		sb.append("T{");
		// Each field is written as a short tag followed by its value in braces; the start time is
		// hex-encoded by Tools.timeToHex.
		sb.append("dt{"+Tools.timeToHex(mTimestamp_OFFHOOK)+"}");
		sb.append("ty{"+mType+"}");
		sb.append("du{"+mDuration+"}");
		// RIL availability is read from the mediator when append runs, not when the call took
		// place.
		sb.append("ra{"+TMCoreMediator.getInstance().isRIL_avail()+"}");
		sb.append("ss{"+mlastServiceState+"}");

		if (mRingDuration > 0)
			sb.append("dr{"+mRingDuration+"}");
		// The signal strings are appended as stored, so they must already be in tagged form.
		sb.append(mSignal_start);
		sb.append(mSignal_end);

		for (Call_Handover cell : handovers) {
			cell.appendTo(sb);
		}

		sb.append("AL{"+mTimestamp_RILALERT+"}");
		// CT is the absolute gap between connect and off-hook, e.g. off-hook 1000 and connect 3500
		// give CT{2500}; DCT keeps its sign.
		sb.append("CT{"+Math.abs(mTimestamp_RILCONNECT-mTimestamp_OFFHOOK)+"}");
		sb.append("DCT{"+(mTimestamp_HANGUP-mTimestamp_OFFHOOK)+"}");
		if (mDisconnect_Cause != null)
			sb.append("DC{"+mDisconnect_Cause+"}");
		if (mFail_Cause != null)
			sb.append("FC{"+mFail_Cause+"}");
		// Byte counts during the call are written only when the MRAB bit is set.
		if (isMRAB())
			sb.append("MR{"+rxBytes+"#"+txBytes+"}");
		if (rxBytesPOST > 0 || txBytesPOST > 0)
			sb.append("BP{"+rxBytesPOST+"#"+txBytesPOST+"}");

		// A scan is written only when it holds more than one character, prefixed with s for start
		// or e for end.
		if (wifi_scan_start != null && wifi_scan_start.length() > 1) {
			sb.append("s");
			sb.append(wifi_scan_start);
		}
		if (wifi_scan_end != null && wifi_scan_end.length() > 1) {
			sb.append("e");
			sb.append(wifi_scan_end);
		}
		sb.append("ws{"+wifiState+"}");

		if (io_detection != null)
			sb.append(io_detection);


		// The call-log block has four '#'-separated fields and is written only for an attached
		// entry with a positive timestamp.
		if (mLog != null && mLog.mTs > 0)
		{
			sb.append("cl{");
			sb.append(Tools.timeToHex(mLog.mTs));
			sb.append("#");
			sb.append(mLog.mNumberHash);
			sb.append("#");
			sb.append(mLog.mType);
			sb.append("#");
			sb.append(mLog.mDuration);
			sb.append("}");
		}

		sb.append("}");
	}

	/**
	 * Returns 0 for every argument, as getDelay below does.
	 */
	public int compareTo(Delayed another) {
		return 0;
	}

	public long getDelay(TimeUnit unit) {
		return 0;
	}

	public int getState()
	{
		return mLastLocationState;
	}

	public void setUserLoc(boolean _isIndoor) {
		// Keeping the low 16 bits clears both location flags. For example, 0x10102 set to outdoor
		// becomes 0x0102 | 0x20000 = 0x20102.
		this.mType = this.mType & 0xFFFF; // reset previous indoor/outdoor flag
		if (_isIndoor)
			this.mType = this.mType | USER_INDOOR;
		else
			this.mType = this.mType | USER_OUTDOOR;
	}

	public boolean isUserIndoor() {
		return (this.mType & USER_INDOOR) == USER_INDOOR;
	}
	public boolean isUserOutoor() {
		return (this.mType & USER_OUTDOOR) == USER_OUTDOOR;
	}
}
