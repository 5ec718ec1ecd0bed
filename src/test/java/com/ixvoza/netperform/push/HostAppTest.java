package com.ixvoza.netperform.push;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ixvoza.netperform.NetPerformContext;
import com.tm.ReadyUser;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.FreshCore;
import com.tm.util.SharedMessage;
import com.urbanairship.AirshipReceiver;
import com.urbanairship.push.PushMessage;

import stubs.server.LocalTestServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK's entry points for a host app: its push services hand their ids and messages to the
 * connectors, and what it shares or calls goes out with the reports.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppTest {

	private static final String UPLOAD = "{\"upload_measurements\":1,\"os\":\"android\"}";
	private static final List<Boolean> results = new ArrayList<>();

	private Application app;
	private LocalTestServer server;

	/** The host app's Firebase service, handing on what it gets as the SDK asks. */
	public static class HostMessagingService extends FirebaseMessagingService {
		@Override
		public void onNewToken(String token) {
			results.add(FCMConnector.updateInstanceId(token));
		}

		@Override
		public void onMessageReceived(RemoteMessage message) {
			results.add(FCMConnector.forwardRemoteMessageData(message.getData()));
		}
	}

	/** The host app's Urban Airship receiver, with the user it signs in. */
	public static class HostAirshipReceiver extends AirshipReceiver {
		@Override
		protected void onChannelCreated(Context context, String channelId) {
			results.add(UAirshipConnector.updateUser(channelId, "user-7"));
		}

		@Override
		protected void onPushReceived(Context context, PushMessage message, boolean notificationPosted) {
			results.add(UAirshipConnector.forwardPushBundle(message.getPushBundle()));
		}
	}

	@Before
	public void start() throws Exception {
		results.clear();
		app = RuntimeEnvironment.getApplication();
		ReadyUser.ready();
		server = new LocalTestServer();
		server.start();
	}

	@After
	public void stop() throws Exception {
		server.stop();
		// the flags are the process's; a later test starts with the embedded config's
		CoreMediator.getPermissions().updateFromJson(new JSONObject("{\"flag.log.server\":0,\"flag.ext.data\":0}"));
		FreshCore.drop();
	}

	private void awaitReports(int count) {
		FreshCore.awaitBackgroundWork();
		assertEquals(count, server.getReports().getReports().size());
	}

	private static void deliver(Intent intent) {
		Robolectric.buildService(HostMessagingService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void firebasePushAskingForTheMeasurementsUploadsThem() throws Exception {
		deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
				.putExtra(FirebaseMessagingService.EXTRA_TOKEN, "fcm-token-1"));
		deliver(new Intent(FirebaseMessagingService.ACTION_MESSAGE).putExtra("title", "news"));
		deliver(new Intent(FirebaseMessagingService.ACTION_MESSAGE).putExtra("netperform", UPLOAD));

		assertEquals(List.of(true, false, true), results);
		awaitReports(1);
	}

	@Test
	public void airshipChannelAndPushReachTheSdk() throws Exception {
		app.registerReceiver(new HostAirshipReceiver(), new IntentFilter(AirshipReceiver.ACTION_CHANNEL_CREATED));
		app.registerReceiver(new HostAirshipReceiver(), new IntentFilter(AirshipReceiver.ACTION_PUSH_RECEIVED));
		Bundle push = new Bundle();
		push.putString("netperform", UPLOAD);

		app.sendBroadcast(new Intent(AirshipReceiver.ACTION_CHANNEL_CREATED).putExtra(AirshipReceiver.EXTRA_CHANNEL_ID, "  "));
		app.sendBroadcast(new Intent(AirshipReceiver.ACTION_CHANNEL_CREATED).putExtra(AirshipReceiver.EXTRA_CHANNEL_ID, "channel-1"));
		app.sendBroadcast(new Intent(AirshipReceiver.ACTION_PUSH_RECEIVED).putExtra(AirshipReceiver.EXTRA_PUSH_MESSAGE, push));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(List.of(false, true, true), results);
		awaitReports(1);
	}

	/**
	 * The server's config switches the API log and the shared messages on; the app starts again
	 * with the config that it cached.
	 */
	private void restartWithServerConfig(String permissions) throws Exception {
		byte[] json = ("{\"core.permissions\":" + permissions + "}").getBytes();
		byte[] raw = new byte[json.length + 4];
		raw[3] = 4;
		System.arraycopy(json, 0, raw, 4, json.length);
		try (FileOutputStream out = app.openFileOutput("ro_core_rem.cfg", Context.MODE_PRIVATE)) {
			out.write(Base64.encode(raw, Base64.NO_WRAP));
		}
		FreshCore.drop();
		new NetPerformContext(app, "rocore_android_2018061301_tm.cfg").init();
		assertTrue(NetPerformContext.isDataCollectionActive());
	}

	private static String report() {
		StringBuilder sb = new StringBuilder();
		CoreMediator.getEngine().appendTrace(sb);
		return sb.toString();
	}

	@Test
	public void connectorCallsGoOutOnceInTheApiLogWhenTheServerAsksForIt() throws Exception {
		UAirshipConnector.updateUser("channel-1", null);
		assertFalse(report().contains("APILogs{"));

		restartWithServerConfig("{\"flag.log.server\":1}");
		UAirshipConnector.updateUser("channel-2", null);
		String first = report();
		assertTrue(first.contains("APILogs{v{1}e{"));
		int at = first.indexOf("APILogs{v{1}e{") + "APILogs{v{1}e{".length();
		String event = first.substring(at, first.indexOf('}', at));
		JSONObject logged = new JSONObject(new String(Base64.decode(event, Base64.NO_WRAP)));
		assertEquals("UAConnector", logged.getString("event.category"));
		assertEquals("updateUser#res=true", logged.getString("event.message"));
		assertFalse(report().contains("APILogs{"));
	}

	@Test
	public void sharedMessagesGoOutWithTheReportsAsTheirPolicySays() throws Exception {
		restartWithServerConfig("{\"flag.ext.data\":1}");
		SharedMessage once = new SharedMessage();
		once.key = "campaign";
		once.value = "spring";
		once.persist();
		SharedMessage each = new SharedMessage();
		each.key = "tier";
		each.value = "gold";
		each.sendPolicy = SharedMessage.SendPolicy.TO_EACH_MESSAGE;
		each.persist();

		String first = report();
		assertTrue(first.contains("MPSH{v{1}campaign{c3ByaW5n}tier{Z29sZA==}}"));
		assertTrue(report().contains("MPSH{v{1}tier{Z29sZA==}}"));
	}
}
