package com.tm.monitoring;

/**
 * Whether the core tracks traffic per app uid.
 */
public class UidConfig {

	public boolean isEnabled() {
		return CoreMediator.getPermissions().isUidTrackingEnabled();
	}
}
