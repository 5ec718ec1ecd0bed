package com.tm;

import android.Manifest;
import android.app.Application;

import com.ixvoza.netperform.NetPerformContext;
import com.tm.collection.DataCollectionToggle;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * For tests and the start command: the state of a user who has accepted the EULA, granted the
 * permissions, finished the setup wizard and what's new, and opted in, set through the app's own
 * classes as those screens do.
 */
public final class ReadyUser {

	private ReadyUser() {
	}

	/** EULA accepted and permissions granted; wizard and what's new done; not yet opted in. */
	public static void setUpDone() {
		DataCollectionToggle.setEnabled(true);
		grantPermissions();
		PreferenceStore.setWizardShow(false);
		PreferenceStore.setShowWhatsNew(false);
	}

	/** {@link #setUpDone()} and opted in, as the splash screen leaves it. */
	public static void ready() {
		setUpDone();
		NetPerformContext.start(RuntimeEnvironment.getApplication());
	}

	public static void grantPermissions() {
		Application app = RuntimeEnvironment.getApplication();
		String[] missing = NetPerformContext.Permissions.getRequiredPermissionsNotGranted();
		shadowOf(app).grantPermissions(missing);
		shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
	}
}
