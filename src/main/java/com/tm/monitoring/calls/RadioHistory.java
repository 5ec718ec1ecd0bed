package com.tm.monitoring.calls;

import com.tm.history.CellHistory;
import com.tm.history.SampleBuffer;
import com.tm.signal.SignalInfo;

/**
 * Radio conditions during one call phase: the network types seen (one sample a second at most) and
 * the signals with their cells.
 */
public class RadioHistory {

	private final SampleBuffer networkTypes = new SampleBuffer();
	private final CellHistory signals = new CellHistory();

	public synchronized void addNetworkType(long timestamp, int networkType) {
		networkTypes.addSample(timestamp, networkType);
	}

	public synchronized void setSignalInfo(SignalInfo signal) {
		signals.addSignal(signal);
	}

	synchronized void appendTo(StringBuilder sb) {
		sb.append("nt{").append(networkTypes.serialize()).append('}');
		sb.append("sh{").append(signals.serialize()).append('}');
	}
}
