package com.tm.engineering;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evnedex.tmplus.R;
import com.tm.CallingPhone;
import com.tm.ReadyUser;
import com.tm.engineering.callgen.CallMode;
import com.tm.engineering.callgen.CallgeneratorActivity;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.FreshCore;
import com.tm.prefs.local.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The call generator screen runs its MO call sequence through the test manager and the call
 * generator, with the number, duration and interval chosen on the screen, on a phone of Android 8
 * that may place calls.
 */
@RunWith(RobolectricTestRunner.class)
public class CallgeneratorActivityTest {

	private Application app;
	private int sdk;

	@Before
	public void start() {
		app = RuntimeEnvironment.getApplication();
		ReadyUser.ready();
		// the host app that runs the automatic tests may place calls
		sdk = CallingPhone.allowCalls(app);
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
		ServiceState inService = new ServiceState();
		inService.setState(ServiceState.STATE_IN_SERVICE);
		shadowOf(app.getSystemService(TelephonyManager.class)).setServiceState(inService);
	}

	@After
	public void stop() {
		CallingPhone.restore(sdk);
		FreshCore.drop();
	}


	private static String summary(CallgeneratorActivity activity) {
		return ((TextView) activity.findViewById(R.id.call_gen_progress_lt).findViewById(R.id.settings_summary)).getText().toString();
	}

	@Test
	public void moSequenceCallsTheNumberForTheChosenDurationEveryInterval() {
		CallgeneratorActivity activity = Robolectric.buildActivity(CallgeneratorActivity.class).setup().get();
		activity.findViewById(R.id.call_gen_show_mo).performClick();
		((EditText) activity.findViewById(R.id.call_gen_number_out).findViewById(R.id.settings_edittext)).setText("+4930123456");
		// 10 seconds, every minute
		((Spinner) activity.findViewById(R.id.call_gen_duration).findViewById(R.id.settings_spinner)).setSelection(0);
		((Spinner) activity.findViewById(R.id.call_gen_interval).findViewById(R.id.settings_spinner)).setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();

		((ToggleButton) activity.findViewById(R.id.call_gen_mo_enable).findViewById(R.id.settings_toggle)).setChecked(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CallMode.MO, Prefs.getCallMode());
		assertEquals("+4930123456", Prefs.getOutgoingNumber());
		assertEquals("Call running", summary(activity));
		// the number and duration may not change while the sequence runs
		assertTrue(!activity.findViewById(R.id.call_gen_number_out).findViewById(R.id.settings_edittext).isEnabled());

		long dialed = CallingPhone.fire(app, "com.tm.qos.Callgenerator.start");
		long hungUp = CallingPhone.fire(app, "com.tm.qos.Callgenerator.stop");
		assertEquals(10000.0, hungUp - dialed, 500.0);
		assertEquals("Last test finished", summary(activity));
		StringBuilder log = new StringBuilder();
		CoreMediator.getEngine().getAutoTest().appendResult(log);
		assertTrue(log.toString(), log.toString().contains("APC_INVOKE_CALL_START") && log.toString().contains("APC_INVOKE_CALL_END"));

		// a minute after the first the next call starts
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertTrue(CallingPhone.fire(app, "com.tm.qos.Callgenerator.start") > 0);
		CallingPhone.fire(app, "com.tm.qos.Callgenerator.stop");

		// switched off, no call follows
		((ToggleButton) activity.findViewById(R.id.call_gen_mo_enable).findViewById(R.id.settings_toggle)).setChecked(false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
		assertEquals(CallMode.OFF, Prefs.getCallMode());
		assertEquals("Idle", summary(activity));
		assertEquals(-1, CallingPhone.fire(app, "com.tm.qos.Callgenerator.start"));
	}

	@Test
	public void screenOpensAndClosesWhileNoMonitoringRuns() {
		// as in a new process in which the monitoring has not started
		FreshCore.awaitBackgroundWork();
		shadowOf(Looper.getMainLooper()).idle();
		FreshCore.drop();
		CallgeneratorActivity activity = Robolectric.buildActivity(CallgeneratorActivity.class).setup().destroy().get();
		assertTrue(activity.isDestroyed());
	}
}
