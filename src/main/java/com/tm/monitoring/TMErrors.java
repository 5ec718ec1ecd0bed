/*
 * Counts exceptions by the place they were thrown inside com.tm. code and writes the counts into
 * an outgoing message. collect keys each exception by its first matching stack frame, appendTo
 * emits and clears the counts, and both hold one static lock.
 */
package com.tm.monitoring;

import com.tm.util.LOG;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class TMErrors {
	/**
	 * Caps distinct labels at 10; a new label is dropped once full while existing ones keep
	 * counting.
	 */
	private static final int        MAX_CAPACITY		= 10;
	private static String			PKG_PREFIX			= "com.tm.";

	private static final Object		lock				= new Object();

	private final HashMap<String, Integer>	counters	= new HashMap<String, Integer>(MAX_CAPACITY);

	public void collect(Exception e) {
		try {
			int count = 1;

			StackTraceElement[] stackElements = e.getStackTrace();
			for (StackTraceElement stackElement : stackElements) {
				final String pkgName = stackElement.getClassName();
				// Frames without a file name or line number are skipped; only the first usable
				// matching frame is counted, then the method returns.
				if (pkgName != null && pkgName.indexOf(PKG_PREFIX) >= 0) {
					final String fileName = stackElement.getFileName();
					int lineNumber = stackElement.getLineNumber();
					
					if (fileName != null && lineNumber >= 0) {
						// For example "TMConnectivity.java#java.lang.NullPointerException#87".
						final String lable = fileName + "#" + e.getClass().getName() + "#" + lineNumber;
						synchronized (lock) {
						Integer lableCount = counters.get(lable);
						
						if(lableCount == null && counters.size() >= MAX_CAPACITY){
							return;
						}
						if(lableCount != null)
							count = lableCount + 1;
						
							counters.put(lable, count);
							return;
						}
					}
				}
			}
		} catch (Exception ex) {
			LOG.stackTrace("TMErrors", ex, "Could not collect error: ");
		}
	}

	/**
	 * appends information collected for TMError to the given string builder.
	 * 
	 * @param sb
	 *            a string builder.
	 */
	public void appendTo(final StringBuilder sb) {
		synchronized (lock) {
		// Counts are cleared after writing, so each count covers the time since the last append;
		// entry order follows the HashMap.
		if (counters.size() != 0) {
			sb.append("exception{");

			Set<Map.Entry<String, Integer>> entrys = counters.entrySet();
			for (Map.Entry<String, Integer> entry : entrys) {
				sb.append("e{");
				sb.append(entry.getKey());
				sb.append("#");
				sb.append(entry.getValue());
				sb.append("}");
			}

			sb.append("}");

			counters.clear();
		}
		}
	}
}
