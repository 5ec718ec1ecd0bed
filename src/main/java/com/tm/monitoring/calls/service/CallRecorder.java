package com.tm.monitoring.calls.service;

import com.tm.monitoring.CoreMediator;
import com.tm.util.DateHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the call events of the radio log (alerting, connect time, last call fail cause), where the
 * device lets the app read it, so that a call can be given its network-side times.
 */
public class CallRecorder {

	private static final Pattern NUMBER = Pattern.compile("(\\d+)");

	private final List<long[]> events = new ArrayList<>();

	/**
	 * Reads the radio log again.
	 */
	public void refresh() {
		readRecords();
	}

	/**
	 * Reads the radio log and keeps its call events.
	 *
	 * @return the lines with call events, or null if there are none or the log cannot be read
	 */
	public synchronized String readRecords() {
		StringBuilder dump = new StringBuilder();
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time", "-d", "-b", "radio"});
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				if (parseLine(line)) {
					dump.append(line).append('\n');
				}
			}
			reader.close();
		} catch (Exception e) {
			// no radio log on this device
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
		return dump.length() > 0 ? dump.toString() : null;
	}

	/**
	 * Keeps the event of one "MM-dd HH:mm:ss.SSS ..." line; returns false for other lines.
	 */
	private boolean parseLine(String line) {
		int kind = line.contains(",ALERTING,") ? 0 : line.contains("connectTime=") ? 1 : line.contains("LAST_CALL_FAIL_CAUSE") ? 2 : -1;
		if (kind < 0 || line.length() < 18) {
			return false;
		}
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
			long time = format.parse(Calendar.getInstance().get(Calendar.YEAR) + "-" + line.substring(0, 18)).getTime();
			long value = 0;
			if (kind == 2) {
				Matcher m = NUMBER.matcher(line.substring(line.indexOf("LAST_CALL_FAIL_CAUSE")));
				if (!m.find()) {
					return false;
				}
				value = Long.parseLong(m.group(1));
			}
			long[] event = new long[]{kind, time, value};
			if (!isKept(event)) {
				events.add(event);
			}
			return true;
		} catch (ParseException | NumberFormatException e) {
			return false;
		}
	}

	/**
	 * The call events that happened between start and end; an empty record if there are none, so
	 * that the call counts as looked up.
	 */
	public synchronized CallTraceRecord findRecord(long start, long end) {
		CallTraceRecord record = new CallTraceRecord();
		for (long[] event : events) {
			if (event[1] < start || event[1] > end) {
				continue;
			}
			if (event[0] == 0) {
				record.setAlertTime(event[1]);
			} else if (event[0] == 1) {
				record.setConnectTime(event[1]);
			} else {
				record.setFailCause((int) event[2]);
			}
		}
		return record;
	}

	private boolean isKept(long[] event) {
		for (long[] kept : events) {
			if (Arrays.equals(kept, event)) {
				return true;
			}
		}
		return false;
	}

	public synchronized String getSnapshot() {
		return "rrc{" + events.size() + "}";
	}

	/**
	 * Appends the kept events as rr{time|e{kind|time|value}...}.
	 */
	public synchronized void appendTo(StringBuilder sb, long timestamp) {
		sb.append("rr{").append(DateHelper.formatHexTime(timestamp));
		for (long[] event : events) {
			sb.append("|e{").append(event[0]).append('|').append(DateHelper.formatHexTime(event[1])).append('|').append(event[2]).append('}');
		}
		sb.append('}');
	}

	public synchronized void clear() {
		events.clear();
	}
}
