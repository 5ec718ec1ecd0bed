package com.tm.autotest;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.tm.CallingPhone;
import com.tm.ReadyUser;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.FreshCore;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An automatic test call, placed by the call generator as the auto-test runner sets it up, in a
 * host app allowed to place calls, on a phone of Android 8, where apps may still dial and hang up.
 */
@RunWith(RobolectricTestRunner.class)
public class CallGeneratorTest {

	private Application app;
	private int sdk;

	@Before
	public void start() {
		app = RuntimeEnvironment.getApplication();
		ReadyUser.ready();
		// the host app that runs the automatic tests may place calls
		sdk = CallingPhone.allowCalls(app);
	}

	@After
	public void stop() {
		CallingPhone.restore(sdk);
		FreshCore.drop();
	}

	private static final class Outcomes implements AutoTestListener {
		final List<String> seen = new ArrayList<>();

		@Override
		public void onTaskStarted(AutoTestTask task) {
			seen.add("started");
		}

		@Override
		public void onTaskFinished(AutoTestTask task) {
			seen.add("finished " + task.outcome);
		}

		@Override
		public void onTaskAborted(AutoTestTask task) {
			seen.add("failed " + task.outcome);
		}

		@Override
		public void onTaskProgress(AutoTestTask task) {
			seen.add("call state");
		}
	}


	@Test
	public void automaticCallIsPlacedEndedAndNamesTheCallEventsOfTheMonitoring() throws Exception {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
		TelephonyManager tm = app.getSystemService(TelephonyManager.class);
		CallConfig config = new CallConfig();
		config.setCallType(CallConfig.CallType.MO_CALL);
		config.setMoNumber("+4930123456");
		config.setMoDuration(30);
		AutoTestTask task = new AutoTestTask(7, config);
		task.record = new CallRecord(task);
		Outcomes outcomes = new Outcomes();
		WeakTaskRunner runner = new WeakTaskRunner(outcomes, task, new CallEventListener());
		ServiceState inService = new ServiceState();
		inService.setState(ServiceState.STATE_IN_SERVICE);
		shadowOf(tm).setServiceState(inService);

		runner.reference.get().startCall();
		long dialed = CallingPhone.fire(app, "com.tm.qos.Callgenerator.start");
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "+4930123456");
		shadowOf(Looper.getMainLooper()).idle();
		long hungUp = CallingPhone.fire(app, "com.tm.qos.Callgenerator.stop");
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(List.of("started", "call state", "call state", "finished SUCCESS"), outcomes.seen);
		// set one after the other, a few milliseconds apart
		assertEquals(30000.0, hungUp - dialed, 500.0);
		CallRecord record = (CallRecord) task.record;
		assertTrue(record.startTime > 0 && record.endTime >= record.startTime);
		assertEquals(80, record.startBattery);
		assertEquals(80, record.endBattery);
		StringBuilder log = new StringBuilder();
		CoreMediator.getEngine().getAutoTest().appendResult(log);
		String events = log.toString();
		String callId = "{\"call_id\":" + task.record.taskInitTime + "}";
		assertTrue(events, events.contains("{\"event\":\"APC_INVOKE_CALL_START\"}," + callId));
		assertTrue(events, events.contains("{\"event\":\"CALL_STATE_CHANGED\"},{\"event_val\":\"CALL_STATE_OFFHOOK\"}," + callId));
		assertTrue(events, events.contains("{\"event\":\"APC_INVOKE_CALL_END\"}," + callId));
	}
}
