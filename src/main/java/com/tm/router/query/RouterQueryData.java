/*
 * Read access to one router query's measurements: bitrates, latency, error code, connection type,
 * device model, timing, retry count and signal strength.
 */
package com.tm.router.query;

import com.tm.speedtest2.probe.quality.ConnectionType;

public interface RouterQueryData {

	long getUplinkBitrate();

	long getDownlinkBitrate();

	long getLatencyMs();

	int getErrorCode();

	ConnectionType getConnectionType();

	String getDeviceModel();

	long getTimestamp();

	long getElapsedTime();

	int getRetryCount();

	int getSignalStrength();
}
