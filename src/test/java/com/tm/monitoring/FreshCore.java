package com.tm.monitoring;

import android.os.AsyncTask;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * For tests: the core is a process-wide singleton, while Robolectric gives every test a new
 * application. Dropping the core after a test lets the next test's application create its own,
 * as a new process would.
 */
public final class FreshCore {

	private FreshCore() {
	}

	public static void drop() {
		// the test's background work ends with the engine it started on; then what the stop starts
		awaitBackgroundWork();
		CoreMediator.stopMonitoring();
		awaitBackgroundWork();
		CoreMediator.instance = null;
		// the monitoring state is process-wide too, with the test's monitoring service as listener
		MonitorController controller = CoreMediator.getMonitorController();
		ReflectionHelpers.setField(controller, "state", MonitorStateMachine.State.INACTIVE);
		((Collection<?>) ReflectionHelpers.getField(controller, "listeners")).clear();
		// the engine's events go to a process-wide list of listeners per kind, each holding its app
		for (Field list : MonitoringEventDispatcher.class.getDeclaredFields()) {
			if (Modifier.isStatic(list.getModifiers()) && Collection.class.isAssignableFrom(list.getType())) {
				((Collection<?>) get(list)).clear();
			}
		}
		// the other process-wide singletons that keep the first application's context or state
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
		clear("com.tm.util.notification.NotificationHelper", "instance");
		clear("com.tm.util.ThemeManager", "instance");
	}

	/**
	 * Waits until the background work that the app started in the test has ended: its tasks and
	 * threads would otherwise run on into the next test, on that test's core, or end the process
	 * through the app's crash handler once the core is gone.
	 */
	public static void awaitBackgroundWork() {
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long deadline = System.currentTimeMillis() + 60000;
		try {
			for (;;) {
				Thread busy = null;
				for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
					if (isBusy(thread.getKey(), thread.getValue())) {
						busy = thread.getKey();
					}
				}
				if (busy == null && CountedTasks.running.get() == 0 && tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty()) {
					return;
				}
				if (System.currentTimeMillis() > deadline) {
					throw new IllegalStateException("background work of the app outlives the test: " + busy);
				}
				if (busy != null) {
					busy.join(100);
				} else {
					Thread.sleep(10);
				}
			}
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * AsyncTask as Robolectric runs it (robolectric.properties names it for every test), counting
	 * each task from its start until its run on the executor has ended: the task pool hands a
	 * task to an idle thread and looks idle until that thread has woken up and taken it.
	 */
	@Implements(AsyncTask.class)
	public static class CountedTasks<P, Q, R> extends ShadowPausedAsyncTask<P, Q, R> {
		private static final AtomicInteger running = new AtomicInteger();

		@Implementation
		@Override
		@SafeVarargs
		protected final AsyncTask<P, Q, R> executeOnExecutor(Executor executor, P... params) {
			return super.executeOnExecutor(task -> {
				running.incrementAndGet();
				try {
					executor.execute(() -> {
						try {
							task.run();
						} finally {
							running.decrementAndGet();
						}
					});
				} catch (RuntimeException e) {
					running.decrementAndGet();
					throw e;
				}
			}, params);
		}
	}

	/** Whether AsyncTask's serial executor has no task running or waiting to be handed to the pool. */
	private static boolean serialIdle() {
		Object serial = AsyncTask.SERIAL_EXECUTOR;
		synchronized (serial) {
			try {
				Field active = serial.getClass().getDeclaredField("mActive");
				Field queued = serial.getClass().getDeclaredField("mTasks");
				active.setAccessible(true);
				queued.setAccessible(true);
				return active.get(serial) == null && ((Collection<?>) queued.get(serial)).isEmpty();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Whether the thread runs the app's code, or is one of the test's threads that has just started. */
	private static boolean isBusy(Thread thread, StackTraceElement[] stack) {
		if (thread == Thread.currentThread()) {
			return false;
		}
		boolean starting = thread.getThreadGroup() == Thread.currentThread().getThreadGroup();
		for (StackTraceElement frame : stack) {
			String name = frame.getClassName();
			if (name.startsWith("com.tm.") || name.startsWith("com.ixvoza.") || name.startsWith("com.evnedex.")) {
				return true;
			}
			starting &= name.equals(Thread.class.getName());
		}
		return starting;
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

	private static Object get(Field staticField) {
		try {
			staticField.setAccessible(true);
			return staticField.get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
