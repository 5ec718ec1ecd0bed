package com.tm.speedtest;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnedex.tmplus.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.tm.ReadyUser;
import com.tm.monitoring.FreshCore;
import com.tm.speedtest2.model.NetworkType;
import com.tm.speedtest2.results.SpeedTestResultStore;
import com.tm.util.TrafficFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The middle generation's speed map shows the stored results as markers; a tap opens the result's
 * popup with its rated values, whose delete removes the result from the store.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryMapActivityTest {

	@After
	public void tearDown() {
		FreshCore.drop();
	}

	private static void tap(MapView map, int x, int y) {
		long now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void storedResultIsAMarkerWhosePopupRatesAndDeletesIt() {
		ReadyUser.ready();
		NetworkType result = new NetworkType(1700000000000L);
		result.setLatitude(52.52);
		result.setLongitude(13.40);
		result.setDownloadSpeed(5000);
		result.setFeedbackDownload(4000);
		result.setUploadSpeed(500);
		result.setFeedbackUpload(2000);
		SpeedTestResultStore.store(result);

		HistoryMapActivity activity = Robolectric.buildActivity(HistoryMapActivity.class).setup().get();
		MapView map = (MapView) ((ViewGroup) activity.findViewById(R.id.evnedex_maps_mapview)).getChildAt(0);
		map.measure(480, 640);
		map.layout(0, 0, 480, 640);
		Point p = map.getProjection().toPixels(new GeoPoint(52520000, 13400000), null);
		tap(map, p.x, p.y - 5);

		assertEquals(1, map.getChildCount());
		TextView download = (TextView) map.findViewById(R.id.speed_map);
		assertEquals(TrafficFormat.formatSpeed(activity, 5000, 1), download.getText().toString());
		// download above the area's average is green, upload at a quarter of it red
		assertEquals(activity.getResources().getColor(R.color.feedback_color_green),
				((android.graphics.drawable.ColorDrawable) download.getBackground()).getColor());
		assertEquals(activity.getResources().getColor(R.color.feedback_color_red),
				((android.graphics.drawable.ColorDrawable) map.findViewById(R.id.speed_upload_map).getBackground()).getColor());

		map.findViewById(R.id.delete_icon).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(SpeedTestResultStore.getResults().isEmpty());
		assertEquals(0, map.getChildCount());
		// with no result left the map offers a speed test
		assertEquals(activity.getString(R.string.evnedex_speed_notif_dialog_start_speed),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}
}
