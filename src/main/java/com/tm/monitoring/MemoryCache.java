package com.tm.monitoring;

/**
 * What the core keeps in memory: trimmed when the system runs short.
 */
public class MemoryCache {

	public void trim() {
		CoreMediator.getTrimMemoryHandler().onTrimMemory();
	}
}
