package com.tm.monitoring.calls.service;

/**
 * Radio events of one call as the radio log shows them: when the far end rang (alert), when the
 * call was connected and the cause the radio gave for the call's end.
 */
public class CallTraceRecord {

	/**
	 * Radio fail cause of a call that ended normally.
	 */
	static final int NORMAL_CLEARING = 16;

	private Long alertTime;
	private Long connectTime;
	private Integer failCause;

	public Long getConnectTime() {
		return connectTime;
	}

	public Long getAlertTime() {
		return alertTime;
	}

	public Integer getFailCause() {
		return failCause;
	}

	/**
	 * A call whose end the radio reports with a cause other than normal clearing.
	 */
	public boolean isDropped() {
		return failCause != null && failCause != NORMAL_CLEARING;
	}

	void setAlertTime(long time) {
		if (alertTime == null) {
			alertTime = time;
		}
	}

	void setConnectTime(long time) {
		if (connectTime == null) {
			connectTime = time;
		}
	}

	void setFailCause(int cause) {
		failCause = cause;
	}

	public boolean isEmpty() {
		return alertTime == null && connectTime == null && failCause == null;
	}
}
