package com.tm.engineering;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evnedex.tmplus.R;
import com.tm.ReadyUser;
import com.tm.RealTime;
import com.tm.engineering.autospeed.AutomaticSpeedTestActivity;
import com.tm.monitoring.FreshCore;
import com.tm.prefs.local.Prefs;
import com.tm.speedtest.HistoryActivity;
import com.tm.speedtest2.model.NetworkType;
import com.tm.speedtest2.results.SpeedTestResultStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

import stubs.server.LocalTestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The automatic speed test screen runs the speed test against the local server every interval
 * while it is on; the engineering history lists the stored result and deletes it.
 */
@RunWith(RobolectricTestRunner.class)
public class AutomaticSpeedTestActivityTest {

	private final LocalTestServer server = new LocalTestServer();
	private Application app;

	@Before
	public void setUp() throws Exception {
		server.start();
		ReadyUser.ready();
		app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
	}

	@After
	public void tearDown() {
		server.stop();
		FreshCore.drop();
	}

	private static String summary(AutomaticSpeedTestActivity activity) {
		return ((TextView) activity.findViewById(R.id.auto_speed_progress_lt).findViewById(R.id.settings_summary)).getText().toString();
	}

	@Test
	public void sequenceRunsAndStoresTheTestThatTheHistoryListsAndDeletes() throws Exception {
		AutomaticSpeedTestActivity activity = Robolectric.buildActivity(AutomaticSpeedTestActivity.class).setup().get();
		((ToggleButton) activity.findViewById(R.id.auto_speed_enable).findViewById(R.id.settings_toggle)).setChecked(true);
		assertTrue(Prefs.isAutoSpeedTestEnabled());
		assertFalse(activity.findViewById(R.id.auto_speed_interval).findViewById(R.id.settings_spinner).isEnabled());

		assertTrue(RealTime.runUntil(() -> "Last test finished".equals(summary(activity)), 30000));
		List<NetworkType> stored = SpeedTestResultStore.getResults();
		assertEquals(1, stored.size());
		// what was sent within the test's 10 s window; a slow machine may send more after it
		int uploaded = stored.get(0).getFileSizeUpload();
		assertTrue(uploaded > 0 && uploaded <= server.getUploadedBytes());
		// the next test is 15 minutes after this one
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
		assertTrue(summary(activity), summary(activity).startsWith(app.getString(R.string.evnedex_auto_st_info_starts_in) + ": 14:"));

		activity.findViewById(R.id.auto_speed_history).performClick();
		Intent history = shadowOf(activity).getNextStartedActivity();
		assertEquals(HistoryActivity.class.getName(), history.getComponent().getClassName());
		HistoryActivity list = Robolectric.buildActivity(HistoryActivity.class, history).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView rows = list.getListView();
		assertEquals(1, rows.getCount());
		assertTrue(list.findViewById(R.id.evnedex_speedtest_delete).isClickable());

		list.findViewById(R.id.evnedex_speedtest_delete).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, rows.getCount());
		assertTrue(SpeedTestResultStore.getResults().isEmpty());
		assertFalse(list.findViewById(R.id.evnedex_speedtest_delete).isClickable());

		// switched off, the sequence stops
		((ToggleButton) activity.findViewById(R.id.auto_speed_enable).findViewById(R.id.settings_toggle)).setChecked(false);
		assertEquals("Idle", summary(activity));
	}

	@Test
	public void screenWithTheSequenceOnOpensWhileNoMonitoringRuns() {
		// as in a new process in which the monitoring has not started
		FreshCore.awaitBackgroundWork();
		shadowOf(Looper.getMainLooper()).idle();
		FreshCore.drop();
		Prefs.setAutoSpeedTestEnabled(true);
		AutomaticSpeedTestActivity activity = Robolectric.buildActivity(AutomaticSpeedTestActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		assertFalse(activity.isFinishing());
	}
}
