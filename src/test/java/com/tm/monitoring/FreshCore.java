package com.tm.monitoring;

import com.tm.platform.ServiceLocator;

import java.lang.reflect.Field;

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
		// so are the system services the core looked up, which would stay those of the first test
		try {
			Field services = ServiceLocator.class.getDeclaredField("instance");
			services.setAccessible(true);
			services.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
