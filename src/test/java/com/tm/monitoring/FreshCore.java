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
		clear("com.tm.util.ConnectivityServices", "telephonyManager");
		clear("com.tm.util.ConnectivityServices", "connectivityManager");
		clear("com.tm.util.ConnectivityServices", "wifiManager");
		// butterknife's click debouncer turns clicks on again by a main-looper message, which
		// the end of a test drops
		set("butterknife.internal.DebouncingOnClickListener", "enabled", true);
	}

	private static void clear(String className, String fieldName) {
		set(className, fieldName, null);
	}

	private static void set(String className, String fieldName, Object value) {
		try {
			Field field = Class.forName(className).getDeclaredField(fieldName);
			field.setAccessible(true);
			field.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
