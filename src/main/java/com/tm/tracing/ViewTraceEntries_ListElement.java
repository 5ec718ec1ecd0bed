package com.tm.tracing;

import com.tm.util.Tools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** One trace entry of an app as the debug list shows it: network, times and bytes as text. */
public class ViewTraceEntries_ListElement {

	public String Network = "";
	public String Comment;
	public boolean mergeProcessed;

	private Date startTime = new Date(0);
	private Date stopTime = new Date(0);
	private long rxBytes;
	private long txBytes;
	private long rxBytesUncleansed;
	private long txBytesUncleansed;
	private boolean cleansed;
	private boolean displayOn;
	private long usageTime;
	private int transferCounter;

	private static String time(final Date _date) {
		return new SimpleDateFormat("HH:mm:ss", Locale.US).format(_date);
	}

	public void setStartTime(final Date _start) { startTime = _start; }
	public void setStopTime(final Date _stop) { stopTime = _stop; }
	public void setRxBytes(final long _bytes) { rxBytes = _bytes; }
	public void setTxBytes(final long _bytes) { txBytes = _bytes; }
	public void setRxBytesUncleansed(final long _bytes) { rxBytesUncleansed = _bytes; }
	public void setTxBytesUncleansed(final long _bytes) { txBytesUncleansed = _bytes; }
	public void setCleansed(final boolean _cleansed) { cleansed = _cleansed; }
	public void setDisplayOn(final boolean _on) { displayOn = _on; }
	public void setUsageTime(final long _ms) { usageTime = _ms; }
	public void setTransferCounter(final int _count) { transferCounter = _count; }

	public boolean getCleansed() { return cleansed; }
	public boolean getDisplayOn() { return displayOn; }
	public String getStartDate() { return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(startTime); }
	public String getStartTime() { return time(startTime); }
	public String getStopTime() { return time(stopTime); }
	public long getDurationMillis() { return stopTime.getTime() - startTime.getTime(); }
	public String getDuration() { return Tools.timeSpanToString(getDurationMillis(), false); }
	public String getRxBytes() { return Tools.ToDataUnitString(rxBytes); }
	public String getTxBytes() { return Tools.ToDataUnitString(txBytes); }
	public double getRxBytesUncleansedD() { return rxBytesUncleansed; }
	public double getTxBytesUncleansedD() { return txBytesUncleansed; }
	public String getRxBytesUncleansed() { return Tools.ToDataUnitString(rxBytesUncleansed); }
	public String getTxBytesUncleansed() { return Tools.ToDataUnitString(txBytesUncleansed); }
	public String getUsageTime() { return Tools.timeSpanToString(usageTime, false); }
	public String getTransferCounter() { return Integer.toString(transferCounter); }
}
