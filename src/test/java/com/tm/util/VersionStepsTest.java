package com.tm.util;

import android.app.Application;
import android.content.Context;

import com.tm.PreferenceStore;
import com.tm.ReadyUser;
import com.tm.limit.DataLimit;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.FreshCore;
import com.tm.monitoring.MonitoringManager;
import com.tm.storage.prefs.Prefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Version steps: a fresh install shows the setup wizard; a start after an upgrade from an old
 * version shows what's new and moves the old data limit into the engine's limits.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionStepsTest {

	@After
	public void dropCore() {
		FreshCore.drop();
	}

	@Test
	public void freshInstallShowsTheWizard() {
		assertTrue(PreferenceStore.getWizardShow());
		assertFalse(PreferenceStore.getShowWhatsNew());
		assertEquals(CoreMediator.getVersionCode(), Prefs.getVersionCode());
	}

	@Test
	public void upgradeFromALevelBetweenStepsRunsTheNextStep() {
		Application app = RuntimeEnvironment.getApplication();
		ReadyUser.ready();
		app.getSharedPreferences(CoreMediator.getClientConfig().getLocalPrefsName(), Context.MODE_PRIVATE).edit()
				.putBoolean("PREF_TRAFFICLIMIT_MONTH_ENABLED", true).putLong("PREF_TRAFFICLIMIT_MONTH", 5000000L).commit();

		// 490 lies between the steps 484 and 498, so the 498 step moves the old data limit
		new VersionUpgradeHandler().upgrade(490, CoreMediator.getVersionCode());

		List<DataLimit> limits = MonitoringManager.getInstance().getDataLimits();
		assertEquals(1, limits.size());
		assertEquals(5000000L, limits.get(0).getLimit());
	}

	@Test
	public void upgradeShowsWhatsNewAndMovesTheOldDataLimit() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ReadyUser.ready();
		Prefs.setVersionCode(480);
		app.getSharedPreferences(CoreMediator.getClientConfig().getLocalPrefsName(), Context.MODE_PRIVATE).edit()
				.putBoolean("PREF_TRAFFICLIMIT_MONTH_ENABLED", true).putLong("PREF_TRAFFICLIMIT_MONTH", 5000000L).commit();

		// the next start of the process, as TMApp starts it
		FreshCore.drop();
		app.onCreate();

		assertTrue(PreferenceStore.getShowWhatsNew());
		List<DataLimit> limits = MonitoringManager.getInstance().getDataLimits();
		assertEquals(1, limits.size());
		assertEquals(5000000L, limits.get(0).getLimit());
	}
}
