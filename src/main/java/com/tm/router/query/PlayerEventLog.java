/*
 * Collects timestamped player events and serializes them as nested tag{...} text. recordEvent and
 * recordEventWithArgs read the current counter from SystemInfo and pass the event to storeEvent.
 * storeEvent adds the offset from baseTime to that event's list in timesByEvent, and adds the
 * string arguments, or an empty list, to the matching list in paramsByEvent, so both lists for a
 * code grow in step. serialize writes the version, the start and end times, then one block for
 * each event that has times, in enum order.
 */
package com.tm.router.query;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.util.SparseArray;

import com.tm.system.SystemInfo;
import com.tm.util.DateHelper;

import java.util.ArrayList;
import java.util.List;

public class PlayerEventLog {

	private static final int VERSION = 1;
	@VisibleForTesting
	SparseArray<List<List<String>>> paramsByEvent;
	@VisibleForTesting
    SparseArray<List<Long>> timesByEvent;
	private final long baseTime;
	private final long startTime;
	/**
	 * Stays 0 until setEndTime is called; serialize formats whatever value is present.
	 */
	private long endTime;

	public PlayerEventLog(long startTime, long baseTime) {
		this.startTime = startTime;
		this.baseTime = baseTime;
		this.endTime = 0;
		paramsByEvent = new SparseArray<>();
		timesByEvent = new SparseArray<>();
	}

	public void recordEvent(PlayerEvent event) {
		storeEvent(event, SystemInfo.getStatsCounterD(), null);
	}

	public void recordEventWithArgs(PlayerEvent event, int[] args) {
		final long time = SystemInfo.getStatsCounterD();
		recordEventAt(event, args, time);
	}

	@VisibleForTesting
	void recordEventAt(PlayerEvent event, int[] args, long time) {
		final ArrayList<String> values = new ArrayList<>();
		// A null args array throws here, while an empty array records the event with an empty
		// argument list.
		for (final int i : args) {
			values.add(Integer.toString(i));
		}
		storeEvent(event, time, values);
	}

	private void storeEvent(PlayerEvent event, long time, ArrayList<String> params) {
		if (timesByEvent == null || paramsByEvent == null) {
			return;
		}
		{
			List<Long> times = timesByEvent.get(event.getCode());
			if (times == null) {
				times = new ArrayList<>();
			}
			times.add(timeOffset(time));
			// The put is needed because a list created just above is not stored yet; for an
			// existing list it puts the same list back.
			timesByEvent.put(event.code, times);
		}
		{
			List<List<String>> params2 = paramsByEvent.get(event.code);
			if (params2 == null) {
				params2 = new ArrayList<>();
			}
			if (params == null) {
				params2.add(new ArrayList<String>());
			} else {
				params2.add(params);
			}
			paramsByEvent.put(event.code, params2);
		}
	}

	private long timeOffset(long time) {
		// Distance to baseTime regardless of sign: with base 1000, a time of 1250 or 750 both give
		// 250.
		return Math.abs(baseTime - time);
	}

	public void setEndTime(long time) {
		endTime = time;
	}

	public String serialize() {
		final StringBuilder ret = new StringBuilder(512);
		appendSummary(ret);
		return ret.toString();
	}

	@VisibleForTesting
    void appendSummary(@NonNull StringBuilder out) {
		out.append("v{").append(VERSION).append("}");
		out.append("dtS{").append(DateHelper.formatHexTime(startTime)).append("}");
		out.append("dtE{").append(DateHelper.formatHexTime(endTime)).append("}");
		// Events never recorded have no times list, so appendEvent writes nothing for them.
		for (final PlayerEvent event : PlayerEvent.values()) {
			appendEvent(out, event, timesByEvent.get(event.getCode()), paramsByEvent.get(event.getCode()));
		}
	}

	@VisibleForTesting
    void appendEvent(StringBuilder stringBuilder, PlayerEvent event, List<Long> times, List<List<String>> params) {
		if (times == null || times.isEmpty()) {
			return;
		}
		stringBuilder.append(event.tag);
		stringBuilder.append("{");
		final String s = joinEntries(times, params, "|");
		stringBuilder.append(s);
		stringBuilder.append("}");
	}

	@VisibleForTesting
    static String joinEntries(List<Long> d, List<List<String>> args, @NonNull String delimiter) {
		final StringBuilder stringBuilder = new StringBuilder();
		// Entries are counted by args and index into d at the same position, which relies on
		// storeEvent keeping both lists the same length.
		if (args == null || args.isEmpty()) {
			return "";
		}
		// each entry: x{d{offset}v{arg|arg}}
		for (int i = 0, l = args.size(); i < l; ++i) {
			appendEntry(d.get(i), args.get(i), stringBuilder, delimiter);
		}
		return stringBuilder.toString();
	}

	@NonNull
    private static String appendEntry(@NonNull Long d, @Nullable List<String> args, @NonNull StringBuilder stringBuilder,
			@NonNull String delimiter) {
		// For example, offset 250 with args [3, 7] and delimiter "|" gives x{d{250}v{3|7}}; with
		// no args it gives x{d{250}}.
		stringBuilder.append("x{d{").append(d).append("}");
		if (args != null && !args.isEmpty()) {
			stringBuilder.append("v{");
			appendStrings(stringBuilder, args, delimiter);
			stringBuilder.append("}");
		}
		stringBuilder.append("}");
		return stringBuilder.toString();
	}

	@VisibleForTesting
    static void appendStrings(StringBuilder stringBuilder, @Nullable List<String> args, @NonNull String delimiter) {
		if (args == null || args.isEmpty()) {
			return;
		}
		for (int j = 0, len = args.size(); j < len; j++) {
			stringBuilder.append(args.get(j));
			if (j < len - 1) {
				stringBuilder.append(delimiter);
			}
		}
	}

	/**
	 * The code keys both sparse arrays, and the tag opens the event's block in the serialized
	 * text.
	 */
	public enum PlayerEvent {
		OnInit(0, "ini"),
		OnPrepared(1, "pre"),
		OnVideoStarted(2, "sta"),
		OnCompletion(3, "com"),
		OnInfo(4, "inf"),
		OnError(5, "err"),
		OnTimeOut(6, "tim"),
		OnVideoSizeChanged(7, "siz"),
		OnCanceled(8, "can");

		private final int code;
		private final String tag;

		PlayerEvent(int code, String tag) {
			this.code = code;
			this.tag = tag;
		}

		final int getCode() {
			return code;
		}

	}
}
