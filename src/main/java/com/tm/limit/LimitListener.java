/*
 * Callback pair for a limit crossing its threshold or its warning percentage.
 */
package com.tm.limit;

public interface LimitListener {
	public void onLimitReached(Limit limit);

	public void onWarningReached(Limit limit);
}
