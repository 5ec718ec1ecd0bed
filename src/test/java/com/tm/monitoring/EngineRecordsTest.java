package com.tm.monitoring;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.tm.ReadyUser;
import com.tm.netperform.NetPerformUploader;
import com.tm.system.SystemInfo;
import com.tm.monitoring.battery.BatteryTraceEntry;
import com.tm.monitoring.calls.billing.CallAggregator;
import com.tm.monitoring.calls.billing.CallBilling;
import com.tm.monitoring.data.DailyUsageProvider;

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
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the engine, as TMApp starts it for a set-up user, records from the phone's events, read
 * back the way the screens read it.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineRecordsTest {

	private static final long DAY = 86400000L;
	private Application app;

	@Before
	public void startEngine() {
		app = RuntimeEnvironment.getApplication();
		ReadyUser.ready();
		assertNotNull(CoreMediator.getEngine());
	}

	@After
	public void dropCore() {
		FreshCore.drop();
	}

	/** Waits for a request that answers on the main thread from a background task. */
	static <T> T await(AtomicReference<T> result) {
		FreshCore.awaitBackgroundWork();
		ShadowLooper.idleMainLooper();
		return result.get();
	}

	/** The engine stores and hands on what it collected every 15 minutes. */
	private static void storeInterval() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
	}

	@Test
	public void callThroughItsStatesIsCountedForTheUsageScreen() throws Exception {
		Robolectric.setupContentProvider(PhoneProvider.class, "call_log");
		TelephonyManager tm = app.getSystemService(TelephonyManager.class);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "+4930123456");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "+4930123456");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
		ContentValues log = new ContentValues();
		log.put("date", SystemInfo.getCurrentTimestamp());
		log.put("duration", 40);
		log.put("type", 1);
		log.put("number", "+4930123456");
		app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, log);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		storeInterval();

		AtomicReference<List<CallAggregator.CallRecord>> days = new AtomicReference<>();
		long now = SystemInfo.getCurrentTimestamp();
		new MonitoringManager().requestCalls(new CallAggregator.CallListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onResult(List<CallAggregator.CallRecord> records) {
				days.set(records);
			}
		}, now - DAY, now + DAY, new CallBilling());
		CallAggregator.CallRecord total = new CallAggregator().aggregate(await(days), 0, Long.MAX_VALUE);
		assertEquals(1, total.getIncoming().getCount());
		assertEquals(0, total.getOutgoing().getCount());
		assertTrue(total.getIncoming().getTotal() >= 40);
	}

	/** The phone's SMS store and call log, as the collectors query them; a table per authority. */
	public static class PhoneProvider extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, type INTEGER, date INTEGER, body TEXT, error_code INTEGER)");
			db.execSQL("CREATE TABLE call_log (_id INTEGER PRIMARY KEY, type INTEGER, date INTEGER, duration INTEGER, number TEXT)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			return db.query(uri.getAuthority(), projection, selection, args, null, null, sort);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return Uri.withAppendedPath(uri, String.valueOf(db.insert(uri.getAuthority(), null, values)));
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void smsInTheProviderAreCountedPerDay() throws Exception {
		Robolectric.setupContentProvider(PhoneProvider.class, "sms");
		long now = SystemInfo.getCurrentTimestamp();
		for (Object[] sms : new Object[][]{{2, "sent"}, {1, "received"}, {2, new String(new char[200]).replace((char) 0, (char) 120)}}) {
			ContentValues values = new ContentValues();
			values.put("type", (Integer) sms[0]);
			values.put("date", now);
			values.put("body", (String) sms[1]);
			app.getContentResolver().insert(Uri.parse("content://sms"), values);
		}
		storeInterval();

		AtomicReference<List<DailyUsageProvider.DayUsage>> days = new AtomicReference<>();
		new MonitoringManager().requestDailyUsage(new DailyUsageProvider.UsageListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(List<DailyUsageProvider.DayUsage> usage) {
				days.set(usage);
			}
		}, now - DAY, now + DAY);
		long sent = 0;
		long received = 0;
		for (DailyUsageProvider.DayUsage day : await(days)) {
			sent += day.getSent().getTotal();
			received += day.getReceived().getTotal();
		}
		// a body of 200 characters takes two messages
		assertEquals(3, sent);
		assertEquals(1, received);
	}

	@Test
	public void batteryBroadcastIsTraced() throws Exception {
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		battery.putExtra(BatteryManager.EXTRA_LEVEL, 42);
		battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
		battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
		app.sendStickyBroadcast(battery);
		ShadowLooper.idleMainLooper();

		AtomicReference<TreeMap<Long, BatteryTraceEntry>> traces = new AtomicReference<>();
		new MonitoringManager().getBatteryTraces(1, traces::set);
		TreeMap<Long, BatteryTraceEntry> result = await(traces);
		assertEquals(42, result.lastEntry().getValue().getLevel());
		assertEquals(42, new MonitoringManager().getBatteryEntry().getLevel());
		// display state 1: the screen is off, whatever network the phone is on
		assertEquals(1, new MonitoringManager().getBatteryEntry().getDisplayState());
	}

	@Test
	public void batteryTracesAnswerWhileTheEngineIsStopped() throws Exception {
		CoreMediator.stopMonitoring();

		AtomicReference<TreeMap<Long, BatteryTraceEntry>> traces = new AtomicReference<>();
		new MonitoringManager().getBatteryTraces(1, traces::set);
		assertNotNull(await(traces));
	}

	@Test
	public void pushedUploadRequestSendsTheReportToTheServer() throws Exception {
		LocalTestServer server = new LocalTestServer();
		server.start();
		try {
			Bundle push = new Bundle();
			push.putString("netperform", "{\"upload_measurements\":1,\"os\":\"android\"}");
			new NetPerformUploader().handleBundle(push);
			FreshCore.awaitBackgroundWork();
			assertEquals(1, server.getReports().getReports().size());
			assertTrue(server.getReports().getReports().get(0).startsWith("payload="));
		} finally {
			server.stop();
		}
	}
}
