package com.tm.monitoring;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.tm.ReadyUser;
import com.tm.network.NetworkTypes;
import com.tm.system.SystemInfo;

import stubs.server.LocalTestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Server-driven work of the engine as TMApp starts it: event tasks from the server that turn the
 * phone's events into notifications, and the connection test against the configured server.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerEventsTest {

	private Application app;
	private LocalTestServer server;

	@Before
	public void startEngine() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new LocalTestServer();
		server.start();
		ReadyUser.ready();
	}

	@After
	public void dropCore() {
		FreshCore.drop();
		server.stop();
	}

	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private void call(TelephonyManager tm, String number, int seconds) {
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, number);
		idle(seconds);
		ContentValues log = new ContentValues();
		log.put("date", SystemInfo.getCurrentTimestamp() - seconds * 1000L);
		log.put("duration", seconds);
		log.put("type", CallLog.Calls.OUTGOING_TYPE);
		log.put("number", number);
		app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, log);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		idle(5);
	}

	@Test
	public void redialTaskOfTheServerShowsItsNotification() throws Exception {
		server.getTasks().publish("[{\"type\":\"event_task\",\"id\":\"redial1\",\"name\":\"redial\","
				+ "\"start_long\":" + (System.currentTimeMillis() - 60000) + ",\"dur_min\":1440,"
				+ "\"rule\":{\"id\":\"1\",\"max_call_dur\":10},"
				+ "\"notification\":{\"action\":\"notif\",\"title\":\"Call dropped?\",\"summary\":\"Tell us\","
				+ "\"on_tap\":{\"type\":\"OPEN_URL\",\"value\":\"" + server.getBaseUrl() + "/survey\"}}}]");
		// the server's answer to the next report names its task definitions
		CoreMediator.getEngine().scheduleUpload(0);
		ShadowLooper.idleMainLooper();
		FreshCore.awaitBackgroundWork();

		Robolectric.setupContentProvider(EngineRecordsTest.PhoneProvider.class, "call_log");
		TelephonyManager tm = app.getSystemService(TelephonyManager.class);
		call(tm, "+4930123456", 5);
		Thread.sleep(1100);
		call(tm, "+4930123456", 40);

		List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("Call dropped?", shadowOf(shown.get(0)).getContentTitle());
	}

	@Test
	public void connectionIsTestedAgainstTheConfiguredUrl() throws Exception {
		// the first test comes half an hour after the start (then one an hour), to the config's URL
		idle(31 * 60);
		MonitoringManager manager = new MonitoringManager();
		for (int i = 0; i < 100 && manager.getPercentage(NetworkTypes.NetworkFilter.ALL) == null; i++) {
			FreshCore.awaitBackgroundWork();
			idle(1);
		}
		assertEquals(100.0, manager.getPercentage(NetworkTypes.NetworkFilter.ALL), 0.0);
		assertEquals(1, server.getPingRequests());
		StringBuilder pending = new StringBuilder();
		CoreMediator.getInstance().appendPending(pending);
		assertTrue(pending.toString(), pending.toString().contains("ConnSetups{conn{v{2}delay{"));
		assertTrue(pending.toString(), pending.toString().contains("val{200#"));

		// with the server stopped, the next test, an hour later, fails
		server.stop();
		idle(60 * 60);
		for (int i = 0; i < 100 && manager.getPercentage(NetworkTypes.NetworkFilter.ALL) == 100.0; i++) {
			FreshCore.awaitBackgroundWork();
			idle(1);
		}
		assertEquals(50.0, manager.getPercentage(NetworkTypes.NetworkFilter.ALL), 0.0);
	}

	@Test
	public void connectionTestRecordsTheHeadersOfTheAnswer() throws Exception {
		idle(31 * 60);
		for (int i = 0; i < 100 && server.getPingRequests() == 0; i++) {
			FreshCore.awaitBackgroundWork();
			idle(1);
		}
		// the result is handed in 3 s after the test
		FreshCore.awaitBackgroundWork();
		idle(5);
		StringBuilder pending = new StringBuilder();
		CoreMediator.getInstance().appendPending(pending);
		// status, length and type of the 43-byte file, the length being the answer's last header
		assertTrue(pending.toString(), pending.toString().contains("val{200#43#application/octet-stream#"));
	}
}
