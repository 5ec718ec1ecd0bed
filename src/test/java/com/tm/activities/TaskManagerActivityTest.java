package com.tm.activities;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnedex.tmplus.R;
import com.tm.ReadyUser;
import com.tm.monitoring.FreshCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Tasks section lists the running background and service processes of other apps and ends the
 * selected ones. Other apps' processes are visible only below API 21 (the footer offers the
 * section there only), so the scan's background work runs with that API level.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskManagerActivityTest {

	private final PausedExecutorService background = new PausedExecutorService();
	private ShadowActivityManager activityManager;

	@Before
	public void setUp() {
		ReadyUser.ready();
		// the engine's start-up tasks run on the app's pool: they end before a scan lowers the API
		// level of the whole process (below API 24 they would wait for the main thread)
		FreshCore.awaitBackgroundWork();
		ShadowPausedAsyncTask.overrideExecutor(background);
		Context app = RuntimeEnvironment.getApplication();
		activityManager = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
		activityManager.setProcesses(Arrays.asList(
				process("com.example.alpha", "Alpha Maps", 10101, 2001, RunningAppProcessInfo.IMPORTANCE_BACKGROUND),
				process("com.example.beta", "Beta Chat", 10102, 2002, RunningAppProcessInfo.IMPORTANCE_SERVICE),
				process("com.example.front", "Front App", 10103, 2003, RunningAppProcessInfo.IMPORTANCE_FOREGROUND)));
	}

	@After
	public void tearDown() {
		background.shutdownNow();
		FreshCore.drop();
	}

	private static RunningAppProcessInfo process(String pkg, String label, int uid, int pid, int importance) {
		AppUsageActivityTest.install(pkg, label, uid);
		RunningAppProcessInfo process = new RunningAppProcessInfo(pkg, pid, new String[]{pkg});
		process.uid = uid;
		process.importance = importance;
		return process;
	}

	/** Runs the pending scans as on a device below API 21, then delivers their results. */
	private void scan() {
		int sdk = Build.VERSION.SDK_INT;
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT_WATCH);
		try {
			background.runAll();
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		ShadowLooper.idleMainLooper();
	}

	private static List<String> rows(RecyclerView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.process)).getText().toString());
		}
		return names;
	}

	private static View find(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private TaskManagerActivity open() {
		TaskManagerActivity activity = Robolectric.buildActivity(TaskManagerActivity.class).setup().get();
		scan();
		return activity;
	}

	private static void endTasks(TaskManagerActivity activity) {
		find(activity.getWindow().getDecorView(), activity.getString(R.string.task_end)).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void listsRunningTasksAndEndsTheSelectedOne() {
		TaskManagerActivity activity = open();
		RecyclerView list = activity.findViewById(R.id.rv_tasks);
		assertEquals(Arrays.asList("Alpha Maps", "Beta Chat"), rows(list));
		assertTrue(((TextView) activity.findViewById(R.id.task_summary)).getText().toString().startsWith("2 tasks use"));

		list.getChildAt(1).performLongClick();
		ShadowLooper.idleMainLooper();
		endTasks(activity);
		assertEquals("com.example.beta", activityManager.getBackgroundPackage());

		// the list is scanned again after the kill
		activityManager.setProcesses(Arrays.asList(
				process("com.example.alpha", "Alpha Maps", 10101, 2001, RunningAppProcessInfo.IMPORTANCE_BACKGROUND)));
		scan();
		assertEquals(Arrays.asList("Alpha Maps"), rows(list));
	}

	@Test
	public void endingWithNoSelectionEndsNothing() {
		TaskManagerActivity activity = open();
		RecyclerView list = activity.findViewById(R.id.rv_tasks);
		list.getChildAt(0).performLongClick();
		ShadowLooper.idleMainLooper();
		// a tap in selection mode takes the task out of the selection again
		list.getChildAt(0).performClick();
		ShadowLooper.idleMainLooper();
		endTasks(activity);
		assertNull(activityManager.getBackgroundPackage());
	}
}
