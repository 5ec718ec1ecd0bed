package com.tm.monitoring;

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
		// the other process-wide singletons that keep the first application's context or state
		CoreMediator.getTaskQueue().getListeners().clear();
		clear("com.tm.platform.ServiceLocator", "instance");
		clear("com.tm.platform.ServiceLocator", "context");
		clear("com.tm.widget.WidgetUpdateBroadcaster", "instance");
		clear("com.tm.util.dataplan.DataPlanManager", "instance");
	}

	private static void clear(String className, String fieldName) {
		try {
			Field field = Class.forName(className).getDeclaredField(fieldName);
			field.setAccessible(true);
			field.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
