/*
 * Holds one call-log record, read as fields when Call_Entry serialises.
 */
package com.tm.qos;

public class CallLogEntry {

	long mTs;
	String mNumberHash;
	int mType;
	int mDuration;

	public long getTs() {
		return mTs;
	}

	public int getDuration() {
		return mDuration;
	}

	public int getType() {
		return mType;
	}

}
