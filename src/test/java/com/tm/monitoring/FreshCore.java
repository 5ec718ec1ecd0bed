package com.tm.monitoring;

import com.tm.platform.ServiceLocator;

import org.robolectric.util.ReflectionHelpers;

/**
 * For tests: the core is a process-wide singleton, while Robolectric gives every test a new
 * application. Dropping the core after a test lets the next test's application create its own,
 * as a new process would.
 */
public final class FreshCore {

	private FreshCore() {
	}

	public static void drop() {
		CoreMediator.stopMonitoring();
		CoreMediator.instance = null;
		// the platform access that the core builds holds the application too
		ReflectionHelpers.setStaticField(ServiceLocator.class, "instance", null);
	}
}
