package com.tm.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.evnedex.tmplus.R;
import com.tm.LoadingWebView;
import com.tm.ReadyUser;
import com.tm.RealTime;
import com.tm.monitoring.FreshCore;
import com.tm.speedtest2.model.NetworkType;
import com.tm.speedtest2.results.SpeedTestResultStore;
import com.tm.util.TimeFormat;
import com.tm.util.TrafficFormat;
import com.tm.view.FeedbackIconView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.LocalTestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The history map: stored tests are markers around the first one, a marker opens the info panel
 * of its test, and the results nearby are the local server's from the tests it measured.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadingWebView.class, qualifiers = "w360dp-h640dp-xhdpi")
public class SpeedTestHistoryMapActivityTest {

	private static final double LAT = 48.137;
	private static final double LON = 11.575;
	/** Longitude step between the two tests: 70 dp at the map's zoom 15. */
	private static final double STEP = 0.003;

	private final LocalTestServer server = new LocalTestServer();

	@Before
	public void setUp() throws Exception {
		server.start();
		ReadyUser.ready();
	}

	@After
	public void tearDown() {
		server.stop();
		FreshCore.drop();
	}

	/** Taps until the marker is there and its panel shows. */
	private static void open(final View map, final double lonOffset, final View panel) throws InterruptedException {
		final float density = map.getResources().getDisplayMetrics().density;
		final float dx = (float) (lonOffset / 360 * 256 * Math.pow(2, 15) * density);
		assertTrue(RealTime.runUntil(() -> {
			QualityActivityTest.tap(map, map.getWidth() / 2f + dx, map.getHeight() / 2f - 18 * density);
			return panel.getVisibility() == View.VISIBLE;
		}, 10000));
	}

	/** Lets the markers be placed and their moves end. */
	private static void settle() throws InterruptedException {
		RealTime.runUntil(() -> false, 1500);
	}

	@Test
	public void storedTestsAreMarkersThatOpenTheirInfo() throws Exception {
		NetworkType video = new NetworkType(System.currentTimeMillis() - 60000);
		video.setWifi(0);
		video.setNetworkSubtype(TelephonyManager.NETWORK_TYPE_LTE);
		video.setVideoTitle("Clip");
		video.setVideoLoadTime(1500);
		video.setVideoThroughput(2500);
		video.setLatitude(LAT);
		video.setLongitude(LON + STEP);
		SpeedTestResultStore.store(video);
		// the newest test is the first one, where the map opens
		NetworkType speed = new NetworkType(System.currentTimeMillis());
		speed.setWifi(1);
		speed.setDownloadSpeed(24000);
		speed.setUploadSpeed(6000);
		speed.setPing(31);
		speed.setLatitude(LAT);
		speed.setLongitude(LON);
		SpeedTestResultStore.store(speed);

		// the history's menu opens the map
		SpeedTestHistoryActivity history = Robolectric.buildActivity(SpeedTestHistoryActivity.class).setup().get();
		shadowOf(history).clickMenuItem(R.id.menu_history_map);
		Intent intent = shadowOf(history).getNextStartedActivity();
		assertEquals(SpeedTestHistoryMapActivity.class.getName(), intent.getComponent().getClassName());
		SpeedTestHistoryMapActivity activity = Robolectric.buildActivity(SpeedTestHistoryMapActivity.class, intent).setup().get();
		View map = activity.getSupportFragmentManager().findFragmentById(R.id.map).getView();
		View speedInfo = activity.findViewById(R.id.miv_speed_test_details);
		View videoInfo = activity.findViewById(R.id.miv_video_test_details);

		open(map, 0, speedInfo);
		assertEquals(TimeFormat.formatDateAndTime(speed.getTimestamp()),
				((TextView) speedInfo.findViewById(R.id.timestamp)).getText().toString());
		assertEquals(TrafficFormat.formatBytes(activity, 24000, 2),
				((FeedbackIconView) speedInfo.findViewById(R.id.speed_download)).getText());

		open(map, STEP, videoInfo);
		assertEquals(TimeFormat.formatDateAndTime(video.getTimestamp()),
				((TextView) videoInfo.findViewById(R.id.timestamp)).getText().toString());
		assertEquals(TrafficFormat.formatDurationFixed(activity, 1500, 1),
				((FeedbackIconView) videoInfo.findViewById(R.id.load_time)).getText());
		assertTrue(RealTime.runUntil(() -> speedInfo.getVisibility() == View.GONE, 2000));
	}

	@Test
	public void testsCloseTogetherAreOneClusterThatZoomsInToThem() throws Exception {
		// 15 m apart: one cluster at the map's zoom 15
		for (int i = 2; i >= 0; i--) {
			NetworkType test = new NetworkType(System.currentTimeMillis() - i * 60000);
			test.setWifi(1);
			test.setDownloadSpeed(10000 + i * 1000);
			test.setLatitude(LAT);
			test.setLongitude(LON + i * 0.0002);
			SpeedTestResultStore.store(test);
		}

		SpeedTestHistoryMapActivity activity = Robolectric.buildActivity(SpeedTestHistoryMapActivity.class).setup().get();
		View map = activity.getSupportFragmentManager().findFragmentById(R.id.map).getView();
		View speedInfo = activity.findViewById(R.id.miv_speed_test_details);
		// the cluster's tap opens no test but centres its tests, and once they have moved apart
		// the middle one is a marker of its own there
		settle();
		float density = map.getResources().getDisplayMetrics().density;
		QualityActivityTest.tap(map, map.getWidth() / 2f, map.getHeight() / 2f - 18 * density);
		settle();
		assertEquals(View.GONE, speedInfo.getVisibility());
		open(map, 0, speedInfo);
		assertEquals(TrafficFormat.formatBytes(activity, 11000, 2),
				((FeedbackIconView) speedInfo.findViewById(R.id.speed_download)).getText());
	}

	@Test
	public void testedPlaceShowsTheServersResultsNearby() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		SpeedTestActivityTest.connect(ConnectivityManager.TYPE_WIFI);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location here = new Location(provider);
			here.setLatitude(LAT);
			here.setLongitude(LON);
			here.setTime(System.currentTimeMillis());
			shadowOf(lm).setLastKnownLocation(provider, here);
		}
		// a speed test at this place: stored with it, and the server keeps what it measured there
		Activity speedTest = Robolectric.buildActivity(SpeedTestActivity.class).setup().get();
		speedTest.findViewById(R.id.fab_start_test).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(RealTime.runUntil(() -> shadowOf(speedTest).peekNextStartedActivity() != null, 30000));
		NetworkType own = SpeedTestResultStore.getResults().get(0);
		assertEquals(LAT, own.getLatitude(), 1e-9);

		SpeedTestHistoryMapActivity activity = Robolectric.buildActivity(SpeedTestHistoryMapActivity.class).setup().get();
		View map = activity.getSupportFragmentManager().findFragmentById(R.id.map).getView();
		View speedInfo = activity.findViewById(R.id.miv_speed_test_details);
		open(map, 0, speedInfo);
		FeedbackIconView download = speedInfo.findViewById(R.id.speed_download);
		assertEquals(TrafficFormat.formatBytes(activity, own.getDownloadSpeed(), 2), download.getText());

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_map_others));
		// the server's result lies on the own one
		final float density = map.getResources().getDisplayMetrics().density;
		final String others = TrafficFormat.formatBytes(activity, own.getFeedbackDownload(), 2);
		assertTrue(RealTime.runUntil(() -> {
			QualityActivityTest.tap(map, map.getWidth() / 2f, map.getHeight() / 2f - 18 * density);
			return others.equals(download.getText());
		}, 10000));
	}
}
