package com.tm.monitoring;

import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;

import com.tm.prefs.local.LocalPreferences;
import com.tm.usage.UsageAppDetailsActivity;
import com.tm.util.DataHelper;
import com.tm.util.Tools;
import com.tm.util.ToolsTraffic;
import com.tm.view.R;
import com.tm.voice.ViewVoice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The oldest generation's call counts: the mediator set up from its default configuration keeps
 * the call records in its database, and the monitor's counts and the billing periods of the call
 * settings are read from them. Its app details screen, opened before the old service has set up
 * the monitor, hands over to a new copy of itself.
 */
@RunWith(RobolectricTestRunner.class)
public class OldEngineCallsTest {

	@After
	public void tearDown() {
		TMCoreMediator.sME = null;
		FreshCore.drop();
	}

	@Test
	public void tickingOneCallFilterClearsOnlyTheOther() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		final TMConfiguration plus = TMConfigHandler.createInstanceFromFile(app, TMConfigHandler.CONFIG_FILEKEY_DEFAULT);
		plus.put("core.flag.tmplus", true);
		TMCoreMediator.createInstance(app, plus).init();
		final ViewVoice voice = Robolectric.buildActivity(ViewVoice.class).setup().get();
		final CheckBox incoming = voice.findViewById(R.id.checkbox_708090);
		final CheckBox outgoing = voice.findViewById(R.id.checkbox_db8d14);

		outgoing.performClick();
		incoming.performClick();

		assertTrue(incoming.isChecked());
		assertFalse(outgoing.isChecked());
	}

	@Test
	public void aFeedbackTicketWithoutCommentIsStored() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		TMCoreMediator.createInstance(app,
				TMConfigHandler.createInstanceFromFile(app, TMConfigHandler.CONFIG_FILEKEY_DEFAULT)).init();
		final DataHelper data = TMCoreMediator.getDataHelper();

		final TMFeedbackTicket ticket = new TMFeedbackTicket();
		ticket.setTimestamp(1500000000000L);
		ticket.setType(TMFeedbackTicket.TM_FEEDBACK_TICKET_TYPE_NO_COVERAGE);
		data.saveTMFeedbackTickets(Collections.singletonList(ticket));

		final List<TMFeedbackTicket> stored = new ArrayList<>();
		data.getTMFeedbackTickets(stored);
		assertEquals(1, stored.size());
		assertNull(stored.get(0).getComment());
	}

	@Test
	public void callsAreCountedPerDirectionAndKindInTheBillingPeriod() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		final TMCoreMediator mediator = TMCoreMediator.createInstance(app,
				TMConfigHandler.createInstanceFromFile(app, TMConfigHandler.CONFIG_FILEKEY_DEFAULT));
		mediator.init();
		final DataHelper data = TMCoreMediator.getDataHelper();

		final long today = Tools.currentDayTs(System.currentTimeMillis());
		final long yesterday = today - 86400000L;
		// an outgoing call at home (kinds 5, 6), an incoming one out (0, 1), a failed outgoing one (2)
		data.insertCDR(new CdrData[] {
				new CdrData(today + 1000, 5, 0, 1), new CdrData(today + 1000, 6, 0, 90),
				new CdrData(today + 2000, 0, 1, 1), new CdrData(today + 2000, 1, 1, 30),
				new CdrData(today + 3000, 2, 0, 1), new CdrData(yesterday, 1, 0, 600)});

		assertArrayEquals(new int[] {1, 90, 1, 1, 30, 0}, TMMonitor.getNumOfCalls(today, today + 86400000L));

		// a month that starts today leaves yesterday's call out
		final int dayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		LocalPreferences.getSharedPreferences().edit().putInt("PREF_STARTDAY_MONTH_VOICE", dayOfMonth).commit();
		assertArrayEquals(new int[] {1, 90, 1, 1, 30, 0}, ToolsTraffic.getNumOfCalls(ToolsTraffic.sBillingPeriodMonth));
		assertArrayEquals(new int[] {0, 600, 0, 0, 0, 0}, ToolsTraffic.getNumOfCalls(ToolsTraffic.sBillingPeriodYesterday));

		mediator.resetVoiceData();
		assertArrayEquals(new int[6], TMMonitor.getNumOfCalls());
	}

	@Test
	public void withoutTheMonitorTheScreenRelaunchesItselfWithItsExtrasAndCloses() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		TMCoreMediator.createInstance(app,
				TMConfigHandler.createInstanceFromFile(app, TMConfigHandler.CONFIG_FILEKEY_DEFAULT)).init();
		assertNull(TMCoreMediator.getMonitor());
		final Intent intent = new Intent(app, UsageAppDetailsActivity.class).putExtra("position", 2)
				.putExtra("toogle", true).putExtra(UsageAppDetailsActivity.PKG_NAME, "com.example.app");

		final UsageAppDetailsActivity screen = Robolectric.buildActivity(UsageAppDetailsActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();

		assertTrue(screen.isFinishing());
		final Intent relaunch = shadowOf(app).getNextStartedActivity();
		assertEquals(UsageAppDetailsActivity.class.getName(), relaunch.getComponent().getClassName());
		assertEquals(2, relaunch.getIntExtra("position", 0));
		assertTrue(relaunch.getBooleanExtra("toogle", false));
		assertEquals("com.example.app", relaunch.getStringExtra(UsageAppDetailsActivity.PKG_NAME));
	}
}
