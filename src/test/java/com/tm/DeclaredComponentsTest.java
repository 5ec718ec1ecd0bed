package com.tm;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.tm.monitoring.FreshCore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/**
 * The other generations' screens start one another, and the old core its services, by explicit
 * intents (new Intent(context, X.class)); the package manager resolves each as a device would,
 * to the manifest's entry, not exported. The launcher keeps its one entry.
 */
@RunWith(RobolectricTestRunner.class)
public class DeclaredComponentsTest {

	private static final Class<?>[] SCREENS = {
			com.tm.apps.AppActivity.class, com.tm.apps.AppDetailsActivity.class,
			com.tm.debug.IndoorOutdoorActivity.class, com.tm.device.TabViewDeviceInfo.class,
			com.tm.device.ViewDebug.class, com.tm.device.ViewDeviceBattery.class,
			com.tm.device.ViewDeviceInfo.class, com.tm.device.ViewDeviceLocation.class,
			com.tm.device.ViewDeviceWireless.class,
			com.tm.engineering.autospeed.AutomaticSpeedTestActivity.class,
			com.tm.engineering.callgen.CallgeneratorActivity.class, com.tm.monitoring.Main.class,
			com.tm.monitoring.ViewLocation.class, com.tm.monitoring.ViewLocationTraffic.class,
			com.tm.monitoring.ViewManageMonitor.class, com.tm.monitoring.ViewManageMonitorSummary.class,
			com.tm.netstats.NetStatsActivity.class, com.tm.netstats.NetStatsMapActivity.class,
			com.tm.prefs.local.NewSettingsActivity.class, com.tm.prefs.local.PreferenceSettings.class,
			com.tm.quality.QualityDataServices.class, com.tm.quality.QualityUserFeedback.class,
			com.tm.speedtest.History.class, com.tm.speedtest.HistoryActivity.class,
			com.tm.speedtest.HistoryMapActivity.class, com.tm.speedtest.HistoryMapView.class,
			com.tm.speedtest.History_Single_MapView.class, com.tm.speedtest.SpeedTest.class,
			com.tm.speedtest.SpeedTestFeedbackFacebook.class, com.tm.speedtest.SpeedTestSummary.class,
			com.tm.speedtest.ViewSpeedTestSummary_v2.class, com.tm.taskmanager.ViewTaskManager.class,
			com.tm.tracing.ViewAppTrace.class, com.tm.tracing.ViewTraceEntries.class,
			com.tm.usage.UsageAppDetailsActivity.class, com.tm.usage.UsageStatsActivity.class,
			com.tm.voice.ViewVoice.class, com.tm.widget.MonitorWidgetConfigure.class,
			com.facebook.client.PostToWall.class };

	@After
	public void tearDown() {
		FreshCore.drop();
	}

	@Test
	public void explicitIntentsResolveAndTheLauncherKeepsOneEntry() {
		Application app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		for (Class<?> screen : SCREENS) {
			ResolveInfo info = pm.resolveActivity(new Intent(app, screen), 0);
			assertNotNull(screen.getName(), info);
			assertEquals(screen.getName(), info.activityInfo.name);
			assertFalse(screen.getName(), info.activityInfo.exported);
		}
		for (Class<?> service : new Class<?>[] { com.tm.monitoring.TMService.class, com.tm.hbs.HBService.class }) {
			ResolveInfo info = pm.resolveService(new Intent(app, service), 0);
			assertNotNull(service.getName(), info);
			assertFalse(service.getName(), info.serviceInfo.exported);
		}

		List<ResolveInfo> launcher = pm.queryIntentActivities(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
		assertEquals(1, launcher.size());
		assertEquals("com.tm.activities.UsageActivity", launcher.get(0).activityInfo.name);
	}
}
