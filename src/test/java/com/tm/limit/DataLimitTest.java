package com.tm.limit;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.evnedex.tmplus.R;
import com.tm.ReadyUser;
import com.tm.monitoring.FreshCore;
import com.tm.monitoring.MonitoringManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTrafficStats;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Limits: mobile traffic past a data limit set through MonitoringManager posts the warning and
 * the limit notifications. The app's clock follows Robolectric's clock, set to now.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.tm.platform")
public class DataLimitTest {

	@After
	public void dropCore() {
		FreshCore.drop();
		ShadowTrafficStats.restoreDefaults();
	}

	private static void mobileCounters(int rx) {
		ShadowTrafficStats.setTotalRxBytes(rx);
		ShadowTrafficStats.setTotalTxBytes(10);
		ShadowTrafficStats.setMobileRxBytes(rx);
		ShadowTrafficStats.setMobileTxBytes(10);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
	}

	@Test
	public void crossedDataLimitPostsItsNotifications() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		Context app = RuntimeEnvironment.getApplication();
		mobileCounters(1000);
		ReadyUser.ready();
		mobileCounters(1000);

		DataLimit limit = new DataLimit();
		limit.setLimit(10000);
		limit.setWarnPercent(80);
		limit.setStartTime(System.currentTimeMillis());
		MonitoringManager.getInstance().setDataLimits(new ArrayList<>(Collections.singletonList(limit)));
		mobileCounters(5000);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(manager).size());

		mobileCounters(12000);
		List<String> titles = new ArrayList<>();
		for (Notification n : shadowOf(manager).getAllNotifications()) {
			titles.add(shadowOf(n).getContentTitle().toString());
		}
		assertEquals(2, titles.size());
		assertTrue(titles.contains(app.getString(R.string.notif_warning_title)));
		assertTrue(titles.contains(app.getString(R.string.notif_limit_title)));
	}
}
