package com.tm.service;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;

import com.tm.ReadyUser;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.FreshCore;
import com.tm.monitoring.MonitorStateMachine;
import com.tm.storage.prefs.Prefs;
import com.tm.system.SystemInfo;
import com.tm.traffic2.TrafficCounters;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTrafficStats;

import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Scheduling and services of the engine that TMApp starts: the periodic job, the boot receiver
 * and the monitoring service. The app's clock follows Robolectric's clock, set to now.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.tm.platform")
public class ServicesTest {

	private Application app;

	@Before
	public void readyUser() {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		app = RuntimeEnvironment.getApplication();
		ReadyUser.ready();
	}

	@After
	public void dropCore() {
		FreshCore.drop();
		ShadowTrafficStats.restoreDefaults();
	}

	private static void idle(Duration duration) {
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	private static void mobileCounters(int rx) {
		ShadowTrafficStats.setTotalRxBytes(rx);
		ShadowTrafficStats.setTotalTxBytes(10);
		ShadowTrafficStats.setMobileRxBytes(rx);
		ShadowTrafficStats.setMobileTxBytes(10);
		idle(Duration.ofMinutes(1));
	}

	@Test
	public void scheduledJobStoresTheTraffic() {
		mobileCounters(1000);
		mobileCounters(4000);

		List<JobInfo> jobs = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
		assertEquals(1, jobs.size());
		JobInfo job = jobs.get(0);
		assertEquals(NetPerformJobService.class.getName(), job.getService().getClassName());
		assertTrue(job.isPeriodic());
		Map<Integer, TrafficCounters> stored = new HashMap<>();
		CoreMediator.getUtilities().loadTotalTraffic(stored);
		assertTrue(stored.isEmpty());

		NetPerformJobService service = Robolectric.buildService(NetPerformJobService.class).create().get();
		service.onStartJob(new JobParameters(null, null, job.getId(), new PersistableBundle(), null, null, 0, false, false, false, null, null, null));
		shadowOf(Looper.getMainLooper()).idle();
		CoreMediator.getUtilities().loadTotalTraffic(stored);
		// days are stored by day of the year, of the app's clock (two minutes ahead of the real one)
		Calendar today = Calendar.getInstance();
		today.setTimeInMillis(SystemInfo.getCurrentTimestamp());
		assertEquals(3000, stored.get(today.get(Calendar.DAY_OF_YEAR)).rxForeground);
	}

	@Test
	public void bootBroadcastIsCountedAndRestartsTheMonitoring() {
		CoreMediator.stopMonitoring();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, Prefs.getRebootCount());
		assertNotNull(CoreMediator.getEngine());
	}

	@Test
	public void monitoringServiceStopsAndRestartsTheEngineWithThePermissions() {
		Intent started = shadowOf(app).getNextStartedService();
		while (started != null && !NetPerformService.class.getName().equals(started.getComponent().getClassName())) {
			started = shadowOf(app).getNextStartedService();
		}
		assertNotNull(started);
		Robolectric.buildService(NetPerformService.class, started).create().startCommand(0, 1);

		shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 50));
		idle(Duration.ofSeconds(1));
		assertNull(CoreMediator.getEngine());

		ReadyUser.grantPermissions();
		idle(Duration.ofSeconds(6));
		assertNotNull(CoreMediator.getEngine());
	}

	@Test
	public void destroyedServiceLeavesTheMonitorAndTheBatteryBroadcasts() {
		Robolectric.buildService(NetPerformService.class).create().startCommand(0, 1).destroy();
		for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED))) {
			assertFalse(receiver instanceof NetPerformService.BatteryReceiver);
		}

		// the wait for the permissions is told to no one: no retry restarts the engine
		CoreMediator.getMonitorController().handleTrigger(MonitorStateMachine.Trigger.NO_PERMISSIONS);
		idle(Duration.ofSeconds(6));
		assertNull(CoreMediator.getEngine());
	}
}
