package com.tm.monitoring;

/**
 * The middle generation's view of a stored call or text message counter of the core (CdrData):
 * its time, its state (the counter's type: 0 call attempt, 1 call set up, 2 call failed, 3 text
 * sent or received, 4 text failed), direction (0 outgoing, 1 incoming) and value (seconds or
 * count).
 */
public class CallRecord {

	private final CdrData data;

	CallRecord(CdrData data) {
		this.data = data;
	}

	public long getTime() {
		return data.getTimestamp();
	}

	public int getState() {
		return data.getType();
	}

	public int getDirection() {
		return data.getDirection();
	}

	public int getValue() {
		return data.getValue();
	}

	static CallRecord[] of(CdrData[] data) {
		final CallRecord[] records = new CallRecord[data != null ? data.length : 0];
		for (int i = 0; i < records.length; i++) {
			records[i] = new CallRecord(data[i]);
		}
		return records;
	}
}
