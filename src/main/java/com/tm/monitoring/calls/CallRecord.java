package com.tm.monitoring.calls;

import com.tm.monitoring.calls.service.CallTraceRecord;
import com.tm.system.SystemInfo;
import com.tm.traffic.LocationTraffic.LocationType;
import com.tm.util.DateHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * One call through its phases (ringing, in call, the minute after), with the call log entry and
 * the radio events matched to it once it ended.
 */
public class CallRecord {

	/**
	 * Call types as the call log numbers them.
	 */
	private static final int INCOMING = 1;
	private static final int OUTGOING = 2;
	private static final int MISSED = 3;

	private final LocationType locationType;
	private final long createdTime = SystemInfo.getCurrentTimestamp();
	private final long createdCounter = SystemInfo.getStatsCounterD();
	private CallManager.CallPhase phase = CallManager.CallPhase.UNKNOWN;
	private PreCallTicket preCall;
	private InCallTicket inCall;
	private PostCallTicket postCall;
	private CallLogEntry callLogEntry;
	private TreeMap<Long, CallLogEntry> callLog;
	private CallTraceRecord callTraceRecord;
	private String recorderData;
	private int timeSpanToPreviousCall = -1;
	private boolean sameMsisdn;
	private final List<String> volteEvents = new ArrayList<>();

	public CallRecord(LocationType locationType) {
		this.locationType = locationType;
	}

	/**
	 * Wall-clock time of a value of SystemInfo.getStatsCounterD().
	 */
	public long toTimestamp(long statsCounter) {
		return createdTime + (statsCounter - createdCounter);
	}

	CallManager.CallPhase getPhase() {
		return phase;
	}

	void setPhase(CallManager.CallPhase phase) {
		this.phase = phase;
	}

	public PreCallTicket getPreCall() {
		return preCall;
	}

	public void setPreCall(PreCallTicket preCall) {
		this.preCall = preCall;
	}

	public InCallTicket getInCall() {
		return inCall;
	}

	/**
	 * Going off-hook ends the ringing phase.
	 */
	public void setInCall(InCallTicket inCall) {
		close(preCall, inCall);
		this.inCall = inCall;
	}

	public PostCallTicket getPostCall() {
		return postCall;
	}

	/**
	 * Hanging up ends the call phase, or the ringing phase of a missed call.
	 */
	public void setPostCall(PostCallTicket postCall) {
		close(inCall != null ? inCall : preCall, postCall);
		this.postCall = postCall;
	}

	private static void close(CallSession phase, CallSession next) {
		if (phase != null && phase.getEndTime() == -1L) {
			phase.setEndTime(next.getStartTime());
			phase.setEndRxBytes(next.getStartRxBytes());
			phase.setEndTxBytes(next.getStartTxBytes());
			phase.setEndSignal(next.getStartSignal());
			phase.setEndCellInfo(next.getStartCellInfo());
		}
	}

	/**
	 * Start of the first phase, -1 before one opened.
	 */
	public long getPreCallStart() {
		if (preCall != null) {
			return preCall.getStartTime();
		}
		return inCall != null ? inCall.getStartTime() : -1L;
	}

	/**
	 * Start of the call: off-hook, or ringing for a missed call; -1 before one opened.
	 */
	public long getCallTimestamp() {
		return inCall != null ? inCall.getStartTime() : getPreCallStart();
	}

	public long getTimestamp() {
		long timestamp = getCallTimestamp();
		return timestamp > 0 || callLogEntry == null ? timestamp : callLogEntry.getTimestampInit();
	}

	public long getEntryTimestamp() {
		return getTimestamp();
	}

	public CallLogEntry getCallLogEntry() {
		return callLogEntry;
	}

	public CallLogEntry getLogEntry() {
		return callLogEntry;
	}

	public void setCallLogEntry(CallLogEntry callLogEntry) {
		this.callLogEntry = callLogEntry;
	}

	public void setCallLog(TreeMap<Long, CallLogEntry> callLog) {
		this.callLog = callLog;
	}

	/**
	 * The call log entries from the call's start to the end of its call phase, in a map of their
	 * own; null without a call log.
	 */
	public TreeMap<Long, CallLogEntry> getChunks() {
		if (callLog == null) {
			return null;
		}
		long start = getTimestamp();
		long end = postCall != null ? postCall.getStartTime() : SystemInfo.getCurrentTimestamp();
		return new TreeMap<>(callLog.subMap(start - 10000L, true, Math.max(start, end), true));
	}

	public CallTraceRecord getCallTraceRecord() {
		return callTraceRecord;
	}

	public void setCallTraceRecord(CallTraceRecord callTraceRecord) {
		this.callTraceRecord = callTraceRecord;
	}

	public void setRecorderData(String recorderData) {
		this.recorderData = recorderData;
	}

	/**
	 * Hashed number of the caller; outgoing numbers are not known.
	 */
	public String getMsisdn() {
		return preCall != null ? preCall.getNumber() : null;
	}

	/**
	 * @param msisdn      hashed number of the previous call
	 * @param lastCallEnd start time of the previous call, -1 if there was none
	 */
	public void setPreviousCall(String msisdn, long lastCallEnd) {
		String current = getMsisdn();
		sameMsisdn = current != null && current.equals(msisdn);
		long start = getPreCallStart();
		timeSpanToPreviousCall = lastCallEnd > 0 && start >= lastCallEnd ? (int) ((start - lastCallEnd) / 1000L) : -1;
	}

	/**
	 * Seconds from the previous call to this one, -1 without a previous call.
	 */
	public int getTimeSpanToPreviousCall() {
		return timeSpanToPreviousCall;
	}

	/**
	 * Call duration in seconds: the call log's, or the call phase's.
	 */
	public int getDuration() {
		if (callLogEntry != null) {
			return callLogEntry.getDuration();
		}
		return getCallCount();
	}

	/**
	 * 1 for an incoming, 2 for an outgoing, 3 for a missed call, as the call log counts them.
	 */
	public int getCallType() {
		if (preCall != null) {
			return inCall != null ? INCOMING : MISSED;
		}
		if (inCall != null) {
			return OUTGOING;
		}
		return callLogEntry != null ? callLogEntry.getCallType() : 0;
	}

	/**
	 * Seconds of the call as its call phase measured them, 0 without an ended call phase: what
	 * counts for a call that the call log has no entry for.
	 */
	public int getCallCount() {
		return inCall != null && inCall.getEndTime() > 0 ? inCall.getDurationSeconds() : 0;
	}

	public LocationType getLocationType() {
		return locationType;
	}

	public boolean isSuccessful() {
		int type = getCallType();
		return type == INCOMING || type == OUTGOING;
	}

	public boolean isUnsuccessful() {
		return !isSuccessful();
	}

	public boolean isDropped() {
		return callTraceRecord != null && callTraceRecord.isDropped();
	}

	public void addVolteEvent(long time, String event) {
		synchronized (volteEvents) {
			volteEvents.add(DateHelper.formatHexTime(time) + "|" + event);
		}
	}

	/**
	 * Appends the phases and then the call info.
	 */
	public void appendTo(StringBuilder sb, String recorderSnapshot) {
		sb.append("v{2}lt{").append(locationType.ordinal()).append("}ct{").append(getCallType()).append('}');
		appendPhase(sb, "pre", preCall, null);
		appendPhase(sb, "in", inCall, inCall != null ? inCall.getRadioHistory() : null);
		appendPhase(sb, "post", postCall, postCall != null ? postCall.getRadioHistory() : null);
		synchronized (volteEvents) {
			for (String event : volteEvents) {
				sb.append("vo{").append(event).append('}');
			}
		}
		if (recorderSnapshot != null) {
			sb.append(recorderSnapshot);
		}
		appendCallInfo(sb);
	}

	private static void appendPhase(StringBuilder sb, String name, CallSession phase, RadioHistory history) {
		if (phase == null) {
			return;
		}
		sb.append(name).append('{');
		phase.appendTo(sb, "start");
		phase.appendTo(sb, "end");
		if (history != null) {
			history.appendTo(sb);
		}
		sb.append('}');
	}

	/**
	 * Appends the call log entry, the radio log data and the distance to the previous call.
	 */
	public void appendCallInfo(StringBuilder sb) {
		if (callLogEntry != null) {
			callLogEntry.appendTo(sb);
		}
		if (callTraceRecord != null && !callTraceRecord.isEmpty()) {
			sb.append("rt{").append(callTraceRecord.getAlertTime()).append('|').append(callTraceRecord.getConnectTime())
					.append('|').append(callTraceRecord.getFailCause()).append('}');
		}
		if (recorderData != null) {
			sb.append("rd{").append(recorderData).append('}');
		}
		sb.append("pc{").append(timeSpanToPreviousCall).append('|').append(sameMsisdn ? 1 : 0).append('}');
	}
}
