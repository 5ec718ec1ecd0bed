/*
 * Accumulates usage counters and elapsed time between reports and writes them as tag{value}
 * fields. updateAccumulatedTime is called repeatedly to add whole seconds of counter time.
 * appendReport emits the totals and then resets the counters, so each report covers the span since
 * the previous one.
 */
package com.tm.monitoring;

import com.tm.storage.prefs.Prefs;
import com.tm.system.SystemInfo;
import com.tm.util.DateHelper;

public final class UsageTrace {
	public long startTime = 0;
	public int accumulatedSeconds = 0;
	public int activeSessions = 0;
	public int pmCount = 0;
	public int drsCount;
	public long lastTime = 0;
	long lockTime;

	public UsageTrace() {

	}

	public void incrementPmCount() {
		pmCount++;
	}

	/**
	 * The first call only sets lastTime. For example, a lastTime of 10000 and a counter of 12700
	 * add 2 seconds and lose the 700 ms remainder. If the counter did not advance, nothing is
	 * added but lastTime still moves.
	 */
	public void updateAccumulatedTime() {
		long currentTime = SystemInfo.getStatsCounterD();
		if (lastTime > 0 && currentTime > lastTime) {
			//since we do not use currentTime precisely we remove the fraction of last seconds
			long delta = currentTime - lastTime;
			int deltaSeconds = (int) (delta / 1000L);
			accumulatedSeconds += deltaSeconds;
		}
		lastTime = currentTime;
	}

	public void appendReport(StringBuilder sb, long nowTime, long currentTime) {
		if (startTime > 0) {
			int pttSeconds = (int) ((nowTime - startTime) / 1000L);
			sb.append("ptt");
			sb.append("{");
			sb.append(pttSeconds);
			sb.append("}");
		}
		// Adds the seconds since the last update that are not yet accumulated; for example, 30
		// accumulated plus (9500 - 5000) / 1000 = 4 gives a paut of 34.
		int dDebug = lastTime > 0 ? (int) ((currentTime - lastTime) / 1000L) : 0;

		int pautSeconds = accumulatedSeconds + dDebug;
		sb.append("paut");
		sb.append("{");
		sb.append(pautSeconds);
		sb.append("}");

		sb.append("pars");
		sb.append("{");
		sb.append(activeSessions);
		sb.append("}");

		sb.append("pdrs");
		sb.append("{");
		sb.append(drsCount);
		sb.append("}");

		sb.append("pmp");
		sb.append("{");
		sb.append(pmCount);
		sb.append("}");

		sb.append("plm");
		sb.append("{");
		sb.append(DateHelper.formatHexTime(this.lockTime));
		sb.append("}");

		int reboots = Prefs.getRebootCount();
		sb.append("preb");
		sb.append("{");
		sb.append(reboots);
		sb.append("}");

		// The reset also clears the stored reboot count, but lockTime is left as it was.
		resetCounters(nowTime, currentTime);
	}

	private void resetCounters(long nowTime, long currentTime) {
		startTime = nowTime;
		lastTime = currentTime;
		accumulatedSeconds = 0;
		activeSessions = 0;
		drsCount = 0;
		pmCount = 0;
		Prefs.setRebootCount(0);
	}

	public long getLockTime() {
		return lockTime;
	}
}
