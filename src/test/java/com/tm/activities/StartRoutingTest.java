package com.tm.activities;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.evnedex.tmplus.R;
import com.ixvoza.netperform.NetPerformContext;
import com.tm.PreferenceStore;
import com.tm.ReadyUser;
import com.tm.collection.DataCollectionToggle;
import com.tm.permission.NoPermissionsActivity;
import com.tm.permission.RuntimePermissionsActivity;
import com.tm.permission.UsageAccessPermissionActivity;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.FreshCore;
import com.tm.widget.WidgetUpdateBroadcaster;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: TMApp as the application, the launcher UsageActivity, and TMActivity's routing on a
 * fresh install, each route ending on UsageActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRoutingTest {

	@Before
	public void freshPreferences() {
		// the choice is cached in a static field, which outlives each test's application
		DataCollectionToggle.updateState(RuntimeEnvironment.getApplication());
	}

	@After
	public void dropCore() {
		FreshCore.drop();
	}

	private static Intent nextStarted(Activity activity) {
		ShadowLooper.idleMainLooper();
		return shadowOf(activity).getNextStartedActivity();
	}

	private static Activity launch(Class<? extends Activity> cls) {
		return Robolectric.buildActivity(cls).setup().get();
	}

	private static String nextName(Activity activity) {
		Intent next = nextStarted(activity);
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void freshInstallRoutesToEula() {
		Intent next = nextStarted(launch(UsageActivity.class));
		assertEquals(EULAActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void acceptingEulaOpensUsage() {
		Activity eula = launch(EULAActivity.class);
		eula.findViewById(R.id.btn_accept).performClick();
		assertEquals(UsageActivity.class.getName(), nextStarted(eula).getComponent().getClassName());
	}

	@Test
	public void refusingEulaCancels() {
		Activity eula = launch(EULAActivity.class);
		eula.findViewById(R.id.btn_refuse).performClick();
		assertTrue(eula.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(eula).getResultCode());
		assertNull(nextStarted(eula));
	}

	@Test
	public void startReachesUsage() {
		ReadyUser.setUpDone();
		NetPerformContext.start(RuntimeEnvironment.getApplication());
		Activity usage = launch(UsageActivity.class);
		assertNull(nextName(usage));
		assertFalse(usage.isFinishing());
		android.support.v4.view.ViewPager pager = usage.findViewById(R.id.viewpager);
		assertEquals(2, pager.getAdapter().getCount());
		// the config asset was read: its servers are on this machine
		assertTrue(CoreMediator.getClientConfig().getConnTestUrl().startsWith("http://127.0.0.1:"));
		// the application's start ran to its last step, the widget registration
		assertTrue(CoreMediator.getTaskQueue().getListeners()
				.contains(WidgetUpdateBroadcaster.getInstance(RuntimeEnvironment.getApplication())));
	}

	@Test
	public void missingPermissionsRouteToPermissionScreens() {
		DataCollectionToggle.setEnabled(true);
		assertEquals(RuntimePermissionsActivity.class.getName(), nextName(launch(UsageActivity.class)));
		// after the first start, with no rationale to show, the settings route
		PreferenceStore.setFirstAppStart(false);
		assertEquals(NoPermissionsActivity.class.getName(), nextName(launch(UsageActivity.class)));
	}

	@Test
	public void grantingPermissionsLeadsThroughUsageAccessToUsage() {
		DataCollectionToggle.setEnabled(true);
		ReadyUser.grantPermissions();
		Application app = RuntimeEnvironment.getApplication();
		((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
				app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
		Activity runtime = launch(RuntimePermissionsActivity.class);
		runtime.findViewById(R.id.btn_grant_permissions).performClick();
		assertEquals(UsageAccessPermissionActivity.class.getName(), nextName(runtime));
		Activity usageAccess = launch(UsageAccessPermissionActivity.class);
		usageAccess.findViewById(R.id.btn_skip).performClick();
		assertEquals(UsageActivity.class.getName(), nextName(usageAccess));
	}

	@Test
	public void wizardFlagOpensSetupWizard() {
		ReadyUser.setUpDone();
		PreferenceStore.setWizardShow(true);
		assertEquals(SetupWizardActivity.class.getName(), nextName(launch(UsageActivity.class)));
	}

	@Test
	public void whatsNewFlagOpensStartupThenUsage() {
		ReadyUser.setUpDone();
		PreferenceStore.setShowWhatsNew(true);
		assertEquals(StartupActivity.class.getName(), nextName(launch(UsageActivity.class)));
		Activity startup = launch(StartupActivity.class);
		startup.findViewById(R.id.btn_next).performClick();
		assertEquals(UsageActivity.class.getName(), nextName(startup));
		assertFalse(PreferenceStore.getShowWhatsNew());
	}

	@Test
	public void splashWaitsForOptIn() {
		ReadyUser.setUpDone();
		assertEquals(SplashScreenActivity.class.getName(), nextName(launch(UsageActivity.class)));
		Activity splash = launch(SplashScreenActivity.class);
		assertNull(nextName(splash));
		NetPerformContext.start(RuntimeEnvironment.getApplication());
		assertEquals(UsageActivity.class.getName(), nextName(splash));
	}
}
