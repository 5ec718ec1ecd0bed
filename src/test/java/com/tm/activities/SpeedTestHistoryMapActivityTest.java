package com.tm.activities;

import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evnedex.tmplus.R;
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
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The history map: stored tests are markers around the first one, and a marker opens the info
 * panel of its test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SpeedTestHistoryMapActivityTest {

	private static final double LAT = 48.137;
	private static final double LON = 11.575;
	/** Longitude step between the two tests: 70 dp at the map's zoom 15. */
	private static final double STEP = 0.003;

	@Before
	public void setUp() {
		ReadyUser.ready();
	}

	@After
	public void tearDown() {
		FreshCore.drop();
	}

	private static void tap(View view, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Taps until the marker is there and its panel shows. */
	private static void open(final View map, final double lonOffset, final View panel) throws InterruptedException {
		final float density = map.getResources().getDisplayMetrics().density;
		final float dx = (float) (lonOffset / 360 * 256 * Math.pow(2, 15) * density);
		assertTrue(RealTime.runUntil(() -> {
			tap(map, map.getWidth() / 2f + dx, map.getHeight() / 2f - 18 * density);
			return panel.getVisibility() == View.VISIBLE;
		}, 10000));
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

		SpeedTestHistoryMapActivity activity = Robolectric.buildActivity(SpeedTestHistoryMapActivity.class).setup().get();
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
}
