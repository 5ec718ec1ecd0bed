package com.tm.monitoring;

/** Is told when a traffic limit of the given type comes within reach of its warning level. */
public interface TrafficWarningListener {
	void onWarning(long _warningLimit, int _limitType);
}
