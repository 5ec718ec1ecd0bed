package com.tm.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.evnedex.tmplus.R;
import com.ixvoza.netperform.NetPerformContext;
import com.tm.PreferenceStore;
import com.tm.collection.DataCollectionToggle;
import com.tm.permission.NoPermissionsActivity;
import com.tm.permission.RuntimePermissionsActivity;
import com.tm.permission.UsageAccessPermissionActivity;
import com.tm.util.OptInOutHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

	private static Intent nextStarted(Activity activity) {
		ShadowLooper.idleMainLooper();
		return shadowOf(activity).getNextStartedActivity();
	}

	private static Activity launch(Class<? extends Activity> cls) {
		return Robolectric.buildActivity(cls).setup().get();
	}

	private static void grantPermissions() {
		Application app = RuntimeEnvironment.getApplication();
		String[] missing = NetPerformContext.Permissions.getRequiredPermissionsNotGranted();
		shadowOf(app).grantPermissions(missing);
		shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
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
}
