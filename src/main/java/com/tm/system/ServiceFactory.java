package com.tm.system;

import com.tm.util.Clock;

/**
 * The services the video views share.
 */
public class ServiceFactory {

	private static final Clock clock = new Clock();

	public static Clock getClock() {
		return clock;
	}
}
