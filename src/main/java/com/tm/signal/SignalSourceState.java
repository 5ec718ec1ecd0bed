package com.tm.signal;

/**
 * Whether a signal source gives usable levels, per network class: TraceEnabledState under the
 * middle generation's names.
 */
public class SignalSourceState extends TraceEnabledState {

	public SignalSourceState(boolean enabled, String storageKey) {
		super(enabled, storageKey);
	}

	public boolean isReliable(int networkClass) {
		return isEnabled(networkClass);
	}

	public void addValue(int level) {
		onLevelChanged(level);
	}
}
