package com.tm.monitoring.calls;

import android.database.Cursor;
import android.provider.CallLog;

import com.tm.monitoring.CoreMediator;
import com.tm.util.ByteCodec;

import java.util.Map;
import java.util.TreeMap;

/**
 * Reads the phone's call log into CallLogEntry objects keyed by call start, so that a finished
 * call can be matched with the log's duration and type.
 */
class CallLogTracker {

	/**
	 * A log entry may start this long before the call's first state change and still belong to it.
	 */
	private static final long MATCH_SLACK_MS = 10000L;
	private static final int MAX_ENTRIES = 50;

	private final TreeMap<Long, CallLogEntry> entries = new TreeMap<>();
	private long lastRead = 0;

	/**
	 * @param full true reads the newest MAX_ENTRIES entries again, false only those newer than the
	 *             last read
	 */
	synchronized void update(boolean full) {
		String selection = full ? null : CallLog.Calls.DATE + " > ?";
		String[] args = full ? null : new String[]{String.valueOf(lastRead)};
		Cursor cursor = null;
		try {
			cursor = CoreMediator.getContext().getContentResolver().query(CallLog.Calls.CONTENT_URI,
					new String[]{CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE, CallLog.Calls.NUMBER},
					selection, args, CallLog.Calls.DATE + " DESC");
			if (cursor == null) {
				return;
			}
			int read = 0;
			while (cursor.moveToNext() && read++ < MAX_ENTRIES) {
				long date = cursor.getLong(0);
				int duration = cursor.getInt(1);
				String number = cursor.getString(3);
				String hash = number == null || number.isEmpty() ? ""
						: Long.toHexString(ByteCodec.hash(number.substring(Math.max(0, number.length() - 6))));
				CallLogEntry entry = new CallLogEntry(date, duration, cursor.getInt(2), hash, number, "");
				entry.setTimestampEnd(date + duration * 1000L);
				entries.put(date, entry);
				lastRead = Math.max(lastRead, date);
			}
		} catch (Exception e) {
			// no call log permission or no call log on this device
			CoreMediator.reportException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		while (entries.size() > MAX_ENTRIES) {
			entries.pollFirstEntry();
		}
		String previousHash = null;
		for (CallLogEntry entry : entries.values()) {
			entry.setSameMsisdn(previousHash != null && previousHash.length() > 0 && previousHash.equals(entry.getHashNumber()));
			previousHash = entry.getHashNumber();
			entry.classify();
		}
	}

	synchronized TreeMap<Long, CallLogEntry> getEntries() {
		return new TreeMap<>(entries);
	}

	/**
	 * The newest entry that started from MATCH_SLACK_MS before the call's first state change to
	 * MATCH_SLACK_MS after it went off-hook, or null.
	 */
	synchronized CallLogEntry findEntry(long callStart, long offHook) {
		Map.Entry<Long, CallLogEntry> found = entries.floorEntry(Math.max(callStart, offHook) + MATCH_SLACK_MS);
		if (found != null && found.getKey() >= callStart - MATCH_SLACK_MS) {
			return found.getValue();
		}
		return null;
	}

	synchronized void logEntries(String tag) {
		for (CallLogEntry entry : entries.values()) {
			entry.logEntry(tag);
		}
	}

	/**
	 * Appends the entries that started after since, all of them when since is null.
	 */
	synchronized void appendTo(StringBuilder sb, Long since) {
		Map<Long, CallLogEntry> selected = since == null ? entries : entries.tailMap(since, false);
		for (CallLogEntry entry : selected.values()) {
			entry.appendTo(sb);
		}
	}
}
