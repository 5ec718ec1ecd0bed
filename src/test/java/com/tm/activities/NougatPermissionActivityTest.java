package com.tm.activities;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.evnedex.tmplus.R;
import com.tm.PreferenceStore;
import com.tm.ReadyUser;
import com.tm.monitoring.FreshCore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The older usage-access prompt: it waits while usage access is missing, sends the user to its
 * settings, and moves on to the setup wizard or the usage screen once access is granted.
 */
@RunWith(RobolectricTestRunner.class)
public class NougatPermissionActivityTest {

	@After
	public void dropCore() {
		FreshCore.drop();
	}

	private static void setUsageAccess(int mode) {
		Application app = RuntimeEnvironment.getApplication();
		((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
				app.getApplicationInfo().uid, app.getPackageName(), mode);
	}

	private static Intent nextStarted(Activity activity) {
		ShadowLooper.idleMainLooper();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void missingAccessOpensSettingsAndGrantMovesOnToUsage() {
		ReadyUser.ready();
		setUsageAccess(AppOpsManager.MODE_IGNORED);
		ActivityController<NougatPermissionActivity> controller =
				Robolectric.buildActivity(NougatPermissionActivity.class).setup();
		Activity prompt = controller.get();
		assertNull(nextStarted(prompt));
		assertFalse(prompt.isFinishing());

		prompt.findViewById(R.id.btn_next).performClick();
		assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, nextStarted(prompt).getAction());

		// back from the settings with access granted
		setUsageAccess(AppOpsManager.MODE_ALLOWED);
		controller.pause().resume();
		assertEquals(UsageActivity.class.getName(), nextStarted(prompt).getComponent().getClassName());
		assertTrue(prompt.isFinishing());
	}

	@Test
	public void pendingSetupOpensWizard() {
		ReadyUser.ready();
		PreferenceStore.setWizardShow(true);
		Activity prompt = Robolectric.buildActivity(NougatPermissionActivity.class).setup().get();
		Intent next = nextStarted(prompt);
		assertEquals(SetupWizardActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("com.tm.extra.SHOW_USAGE", false));
		assertTrue(prompt.isFinishing());
	}
}
