package com.tm.traffic2;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.Looper;
import android.os.SystemClock;

import com.tm.ReadyUser;
import com.tm.UsageInput;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.FreshCore;
import com.tm.monitoring.MonitoringManager;
import com.tm.network.NetworkTypes;
import com.tm.storage.prefs.Prefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTrafficStats;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Data usage: traffic of two apps on two days, fed through the platform's counters and network
 * stats, is recorded by the engine that TMApp starts, and comes back through MonitoringManager,
 * also after the engine was restarted. The app's clock follows Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.tm.platform")
public class DataUsageTest {

	private static final long DAY = 24L * 3600L * 1000L;

	@After
	public void dropCore() {
		FreshCore.drop();
		ShadowTrafficStats.restoreDefaults();
	}

	private static void install(Application app, int uid, String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.uid = uid;
		shadowOf(app.getPackageManager()).installPackage(info);
		shadowOf(app.getPackageManager()).setPackagesForUid(uid, packageName);
	}

	/** Sets the device counters of mobile traffic and lets the engine sample them. */
	private static void mobileCounters(int rx, int tx) {
		ShadowTrafficStats.setTotalRxBytes(rx);
		ShadowTrafficStats.setTotalTxBytes(tx);
		ShadowTrafficStats.setMobileRxBytes(rx);
		ShadowTrafficStats.setMobileTxBytes(tx);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
	}

	private static long startOfDay(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	@SuppressWarnings("unchecked")
	private static <T> List<T> await(Object[] box) {
		for (int i = 0; i < 500 && box[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		return (List<T>) box[0];
	}

	private static List<TrafficRequestFactory.TrafficHistoryEntry> history(long start, long end) {
		Object[] box = new Object[1];
		MonitoringManager.getInstance().requestHistory(new TrafficRequestFactory.HistoryListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onResult(List<TrafficRequestFactory.TrafficHistoryEntry> history) {
				box[0] = history;
			}
		}, start, end);
		return await(box);
	}

	private static List<AppTraffic> apps(long start, long end) {
		Object[] box = new Object[1];
		MonitoringManager.getInstance().requestAppTraffic(new TrafficRequestFactory.AppTrafficListener() {
			@Override
			public void showPlaybackStarted() {
			}

			@Override
			public void onResult(List<AppTraffic> traffic) {
				box[0] = traffic;
			}
		}, start, end);
		return await(box);
	}

	/** Mobile bytes received and sent per day: 5000/500 yesterday, 3000/100 today. */
	private static void assertDays(List<TrafficRequestFactory.TrafficHistoryEntry> days, long yesterday, long today) {
		assertEquals(2, days.size());
		assertEquals(yesterday, days.get(0).getStart());
		assertEquals(5000, days.get(0).getTotal().rxForeground);
		assertEquals(500, days.get(0).getTotal().rxBackground);
		assertEquals(today, days.get(1).getStart());
		assertEquals(3000, days.get(1).getTotal().rxForeground);
		assertEquals(100, days.get(1).getTotal().rxBackground);
	}

	/** Yesterday's apps: mobile bytes as foreground, Wi-Fi bytes as background, and their total. */
	private static void assertApps(List<AppTraffic> apps) {
		assertEquals(3, apps.size());
		for (AppTraffic app : apps) {
			long[] expected = app.getUid() == 10101 ? new long[]{3000, 0} : app.getUid() == 10102 ? new long[]{0, 8000} : new long[]{3000, 8000};
			assertEquals(expected[0], app.getRxForeground());
			assertEquals(expected[1], app.getRxBackground());
		}
	}

	/** The time per network type: the first sample after install credits no time, the next the minute on Wi-Fi. */
	@Test
	public void timePerNetworkTypeStartsAtTheFirstSample() {
		SystemClock.setCurrentTimeMillis(startOfDay(System.currentTimeMillis()) + 12 * 3600 * 1000L);
		UsageInput.network(ConnectivityManager.TYPE_WIFI);
		ReadyUser.ready();
		// the engine's first sample right at its start, then its next one a minute later
		CoreMediator.getInstance().flush();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		CoreMediator.stopMonitoring();
		long[] perType = new long[2];
		for (RatTraceEntry entry : RatTraceLog.getRecords(1)) {
			perType[entry.ratType == NetworkTypes.NetworkType.WIFI.getValue() ? 1 : 0] += entry.durationMs;
		}
		assertEquals(0, perType[0]);
		assertEquals(60000, perType[1]);
	}

	/** A clock set back by some hours since the last sample credits no time to the network type. */
	@Test
	public void clockSetBackCreditsNoTime() {
		long noon = startOfDay(System.currentTimeMillis()) + 12 * 3600 * 1000L;
		SystemClock.setCurrentTimeMillis(noon);
		Prefs.setLastRatSaveTime(noon + 3 * 3600 * 1000L);
		UsageInput.network(ConnectivityManager.TYPE_WIFI);
		ReadyUser.ready();
		CoreMediator.getInstance().flush();
		CoreMediator.stopMonitoring();
		long total = 0;
		for (RatTraceEntry entry : RatTraceLog.getRecords(1)) {
			total += entry.durationMs;
		}
		assertEquals(0, total);
	}

	@Test
	public void twoAppsOnTwoDaysAreRecordedAndSurviveARestart() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Application app = RuntimeEnvironment.getApplication();
		long today = startOfDay(System.currentTimeMillis());
		long yesterday = today - DAY;
		SystemClock.setCurrentTimeMillis(yesterday + 12 * 3600 * 1000L);
		install(app, 10101, "com.example.maps");
		install(app, 10102, "com.example.news");
		NetworkStatsFeed feed = NetworkStatsFeed.install(app);
		mobileCounters(1000, 100);
		ReadyUser.ready();

		mobileCounters(6000, 600);
		feed.add(10101, true, yesterday + 12 * 3600 * 1000L, 3000, 300);
		feed.add(10102, false, yesterday + 13 * 3600 * 1000L, 8000, 800);
		SystemClock.setCurrentTimeMillis(today + 9 * 3600 * 1000L);
		mobileCounters(6000, 600);
		mobileCounters(9000, 700);
		feed.add(10102, true, today + 9 * 3600 * 1000L, 2000, 200);

		assertDays(history(yesterday, today + DAY - 1), yesterday, today);
		assertApps(apps(yesterday, today - 1));

		CoreMediator.stopMonitoring();
		CoreMediator.startMonitoring();
		assertDays(history(yesterday, today + DAY - 1), yesterday, today);
		assertApps(apps(yesterday, today - 1));
	}

	/** An app's traffic between the report of yesterday's records and the next sample counts today. */
	@Test
	public void appTrafficAfterTheReportOfYesterdayCountsToday() {
		long today = startOfDay(System.currentTimeMillis());
		TrafficRule maps = new TrafficRule(10101);
		maps.addTraffic(today - DAY + 12 * 3600 * 1000L, true, 1000, 100, false, 0, null);
		maps.addTraffic(today - DAY + 13 * 3600 * 1000L, true, 3000, 300, false, 0, null);
		maps.appendJson(new StringBuilder(), 0, null);
		maps.addTraffic(today + 9 * 3600 * 1000L, true, 5000, 500, false, 0, null);

		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(today + 9 * 3600 * 1000L);
		assertEquals(2000, maps.getTotalsFor(day).rxForeground);
	}

	/** The cell traffic report keeps the two days apart, also when the new day's first sample saw no traffic. */
	@Test
	public void cellTrafficOfTwoDaysIsReportedPerDay() {
		long today = startOfDay(System.currentTimeMillis());
		SystemClock.setCurrentTimeMillis(today - DAY + 12 * 3600 * 1000L);
		mobileCounters(1000, 100);
		ReadyUser.ready();
		mobileCounters(6000, 600);
		SystemClock.setCurrentTimeMillis(today + 9 * 3600 * 1000L);
		mobileCounters(6000, 600);
		mobileCounters(9000, 700);

		StringBuilder sb = new StringBuilder();
		CoreMediator.getEngine().appendTrace(sb);
		String report = sb.toString();
		int start = report.indexOf("BGCT{v{3}e{dt{");
		int history = report.indexOf("}e{dt{", start + "BGCT{v{3}".length());
		assertTrue(report, start >= 0 && history > start);
		// today's hour 9 first, then yesterday's hour 12 as its own day
		assertTrue(report, report.substring(start, history).contains("e{h{9}t{3000#100}"));
		assertTrue(report, !report.substring(start, history).contains("h{12}"));
		assertTrue(report, report.substring(history).contains("e{h{12}t{5000#500}"));
	}
}
