/*
 * Formats debug events as token{hex time|data} and hands the text to writeLog, acting as a trace
 * source tagged DbgT with version v{1} and no formatter. getInstance lazily creates one shared
 * instance, though the public constructor allows others.
 */
package com.tm.traffic2;

import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.TraceSource;
import com.tm.util.DateHelper;

import java.util.HashMap;

public class DebugTrace implements TraceSource {

	private static final String TAG = "RO.DEBUG.TRACE";

	private boolean enabled = false;

	private static DebugTrace instance = null;

	private HashMap<String, Integer> eventCounts = new HashMap<String, Integer>();

	private final int maxEvents = 10;

	public static DebugTrace getInstance() {

		if (instance == null)
			instance = new DebugTrace();

		return instance;
	}

	public DebugTrace() {
	}

	/**
	 * The time is rendered by DateHelper.formatHexTime and placed before the data, separated by
	 * "|".
	 */
	public void traceEvent(String token, long timeStamp, String data) {

		writeLog(token + "{" + DateHelper.formatHexTime(timeStamp) + "|" + data + "}");
	}

	private void writeLog(String data) {
		CoreMediator.getInstance();
	}

	@Override
	public String getTag() {

		return "DbgT";
	}

	@Override
	public String getVersion() {

		return "v{1}";
	}

	@Override
	public TextAppender getFormatter() {

		return null;
	}

}
