package com.tm.activities;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.evnedex.tmplus.R;
import com.tm.ReadyUser;
import com.tm.monitoring.FreshCore;
import com.tm.PreferenceStore;
import com.tm.limit.DataLimit;
import com.tm.limit.Limit;
import com.tm.monitoring.MonitoringManager;
import com.tm.traffic2.NetworkStatsFeed;
import com.tm.system.SystemInfo;
import com.tm.util.dataplan.DataPlanManager;
import com.tm.util.TrafficFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.TimeUnit;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Apps section lists the traffic that the engine recorded per app, on each tab and for each
 * period, and a tap shows one app's details. Traffic reaches the engine as on a device from
 * Android 6 on: the system's network stats service holds each app's usage per network.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUsageActivityTest {

	private static final int ALPHA = 10101;
	private static final int BETA = 10102;

	private final PausedExecutorService background = new PausedExecutorService();

	@Before
	public void setUp() {
		NetworkStatsFeed feed = NetworkStatsFeed.install(RuntimeEnvironment.getApplication());
		ReadyUser.ready();
		ShadowPausedAsyncTask.overrideExecutor(background);
		feedTwoApps(feed);
	}

	/**
	 * Installs Alpha and Beta, sets a monthly plan from today on and feeds the apps' traffic.
	 */
	public static void feedTwoApps(NetworkStatsFeed feed) {
		install("com.example.alpha", "Alpha Maps", ALPHA);
		install("com.example.beta", "Beta Chat", BETA);

		// a monthly plan from today on, as the setup wizard leaves it
		DataLimit plan = new DataLimit();
		plan.setPeriod(Limit.Period.MONTH);
		plan.setStartTime(SystemInfo.getCurrentTimestamp());
		plan.setLimit(500L * 1024 * 1024);
		MonitoringManager.getInstance().setDataLimits(Collections.singletonList(plan));
		PreferenceStore.setLimitPrimary(plan.getId());
		DataPlanManager.getInstance().reload();

		// Alpha and Beta rx/tx, first on mobile, then on Wi-Fi; Alpha's mobile traffic in two
		// buckets, as the network stats give one per uid and state (foreground, background)
		long now = SystemInfo.getCurrentTimestamp();
		feed.add(ALPHA, true, now, 3000, 800);
		feed.add(ALPHA, true, now, 1000, 200);
		feed.add(BETA, true, now, 2000, 500);
		feed.add(ALPHA, false, now, 1000, 100);
		feed.add(BETA, false, now, 8000, 2000);
	}

	@After
	public void tearDown() {
		background.shutdownNow();
		FreshCore.drop();
	}

	/** Installs an app of the given package, label and uid. */
	public static void install(String pkg, String label, int uid) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.uid = uid;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	private void load() {
		background.runAll();
		ShadowLooper.idleMainLooper();
	}

	/** Name and bytes of each listed app on the tab of the given fragment. */
	private static Map<String, String> rows(AppUsageActivity activity, int tab) {
		Fragment page = activity.getSupportFragmentManager().getFragments().get(tab);
		RecyclerView list = page.getView().findViewById(R.id.rv_app_usage);
		Map<String, String> rows = new HashMap<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = list.getChildAt(i).findViewById(R.id.tv_app_name);
			if (name != null) {
				rows.put(name.getText().toString(),
						((TextView) list.getChildAt(i).findViewById(R.id.tv_app_usage)).getText().toString());
			}
		}
		return rows;
	}

	private static Map<String, String> expected(long alpha, long beta) {
		Context context = RuntimeEnvironment.getApplication();
		Map<String, String> rows = new HashMap<>();
		if (alpha > 0) {
			rows.put("Alpha Maps", TrafficFormat.formatBytes(context, alpha, 2));
		}
		if (beta > 0) {
			rows.put("Beta Chat", TrafficFormat.formatBytes(context, beta, 2));
		}
		return rows;
	}

	private static void assertTabs(AppUsageActivity activity, long[] all, long[] mobile, long[] wifi) {
		assertEquals(expected(all[0], all[1]), rows(activity, 0));
		assertEquals(expected(mobile[0], mobile[1]), rows(activity, 1));
		assertEquals(expected(wifi[0], wifi[1]), rows(activity, 2));
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void listsEachAppsTrafficPerTabAndPeriodAndShowsItsDetails() {
		AppUsageActivity activity = Robolectric.buildActivity(AppUsageActivity.class).setup().get();
		load();
		// the billing cycle when a plan is set
		assertEquals("App usage (Billing cycle)", activity.getSupportActionBar().getTitle().toString());
		long[] all = {6100, 12500}, mobile = {5000, 2500}, wifi = {1100, 10000}, none = {0, 0};
		assertTabs(activity, all, mobile, wifi);

		int[] periods = {R.id.menu_app_time_today, R.id.menu_app_time_yesterday, R.id.menu_app_time_last_7,
				R.id.menu_app_time_last_30};
		for (int period : periods) {
			shadowOf(activity).clickMenuItem(period);
			load();
			if (period == R.id.menu_app_time_yesterday) {
				assertTabs(activity, none, none, none);
			} else {
				assertTabs(activity, all, mobile, wifi);
			}
		}
		assertEquals("App usage (Last 30 days)", activity.getSupportActionBar().getTitle().toString());

		// a tap on Alpha Maps in the Wi-Fi tab
		Fragment wifiPage = activity.getSupportFragmentManager().getFragments().get(2);
		RecyclerView list = wifiPage.getView().findViewById(R.id.rv_app_usage);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = list.getChildAt(i).findViewById(R.id.tv_app_name);
			if (name != null && "Alpha Maps".contentEquals(name.getText())) {
				list.getChildAt(i).performClick();
			}
		}
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(AppUsageDetailsActivity.class.getName(), details.getComponent().getClassName());
		AppUsageDetailsActivity detailsScreen = Robolectric.buildActivity(AppUsageDetailsActivity.class, details).setup().get();
		View root = detailsScreen.getWindow().getDecorView();
		Context context = RuntimeEnvironment.getApplication();
		assertEquals("Alpha Maps", detailsScreen.getSupportActionBar().getTitle().toString());
		assertEquals(TrafficFormat.formatBytes(context, 4000, 2), text(root, R.id.usage_download_mobile));
		assertEquals(TrafficFormat.formatBytes(context, 1000, 2), text(root, R.id.usage_upload_mobile));
		assertEquals(TrafficFormat.formatBytes(context, 1000, 2), text(root, R.id.usage_download_wifi));
		assertEquals(TrafficFormat.formatBytes(context, 100, 2), text(root, R.id.usage_upload_wifi));
	}

	@Test
	public void turnedScreenListsEachAppsTrafficAgain() {
		ActivityController<AppUsageActivity> controller = Robolectric.buildActivity(AppUsageActivity.class).setup();
		load();
		// a rotation: the pager takes the restored pages
		controller.recreate();
		load();
		long[] all = {6100, 12500}, mobile = {5000, 2500}, wifi = {1100, 10000};
		assertTabs(controller.get(), all, mobile, wifi);
	}

	@Test
	public void withoutUsageAccessAsksForItAndComesBackOnceGranted() {
		Application app = RuntimeEnvironment.getApplication();
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid, app.getPackageName(),
				AppOpsManager.MODE_IGNORED);
		AppUsageActivity activity = Robolectric.buildActivity(AppUsageActivity.class).setup().get();
		load();
		assertTrue(rows(activity, 0).isEmpty());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.nougat_permission_warning).getVisibility());
		assertFalse(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_app_time).isEnabled());

		activity.findViewById(R.id.btn_usage_settings).performClick();
		assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		assertEquals(null, shadowOf(activity).getNextStartedActivity());

		appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid, app.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		Intent back = shadowOf(activity).getNextStartedActivity();
		assertEquals(AppUsageActivity.class.getName(), back.getComponent().getClassName());
	}
}
