package com.tm.activities;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnedex.tmplus.R;
import com.squareup.timessquare.CalendarPickerView;
import com.tm.ReadyUser;
import com.tm.UsageInput;
import com.tm.collection.DataCollectionToggle;
import com.tm.limit.DataLimit;
import com.tm.limit.Limit;
import com.tm.monitoring.FreshCore;
import com.tm.monitoring.MonitoringManager;
import com.tm.util.DateHelper;
import com.tm.util.TimeFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The setup wizard, opened from the usage page, saves the cycle and limits entered on its pages;
 * the usage page then shows them.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest {

	private static final long DAY = 86400000L;

	@Before
	public void setUp() {
		DataCollectionToggle.updateState(RuntimeEnvironment.getApplication());
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void dropCore() {
		FreshCore.drop();
	}

	private static void click(View view) {
		view.performClick();
		ShadowLooper.idleMainLooper();
	}

	private static String summary(UsageActivity activity, int id) {
		View home = activity.getSupportFragmentManager().getFragments().get(0).getView();
		return ((TextView) home.findViewById(id).findViewById(R.id.tv_summary)).getText().toString();
	}

	private static UsageActivity openUsage() {
		UsageActivity usage = Robolectric.buildActivity(UsageActivity.class).setup().get();
		// the first load after the wizard saved a plan waits a second
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return usage;
	}

	/** The wizard, opened from the header of the usage page. */
	private static SetupWizardActivity openWizard() {
		UsageActivity usage = openUsage();
		click(usage.findViewById(R.id.header_billing_cycle));
		Intent intent = shadowOf(usage).getNextStartedActivity();
		SetupWizardActivity wizard = Robolectric.buildActivity(SetupWizardActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return wizard;
	}

	private static void type(SetupWizardActivity wizard, int id, String text) {
		((EditText) wizard.findViewById(id)).setText(text);
	}

	private static void extended(SetupWizardActivity wizard) {
		shadowOf(wizard).clickMenuItem(R.id.menu_wizard_extended);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void wizardSavesTheEnteredPlan() {
		ReadyUser.ready();
		SetupWizardActivity wizard = openWizard();

		// cycle: 10 days from three days ago, picked in the calendar
		((Spinner) wizard.findViewById(R.id.spinner_billing_period)).setSelection(3);
		ShadowLooper.idleMainLooper();
		((Spinner) wizard.findViewById(R.id.spinner_num_of_days)).setSelection(9);
		ShadowLooper.idleMainLooper();
		long start = DateHelper.getStartOfDay(System.currentTimeMillis()) - 3 * DAY;
		click(wizard.findViewById(R.id.pick_date));
		Dialog dialog = ShadowDialog.getLatestDialog();
		((CalendarPickerView) dialog.findViewById(R.id.calendar_view)).selectDate(new Date(start));
		click(((android.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE));
		click(wizard.findViewById(R.id.btn_next));

		// limits: 2 GB of data, an invalid voice limit and an empty SMS limit (both none)
		((RadioButton) wizard.findViewById(R.id.rb_data_type_gb)).setChecked(true);
		type(wizard, R.id.et_data, "2");
		type(wizard, R.id.et_voice, "12x");
		type(wizard, R.id.et_sms, "");
		click(wizard.findViewById(R.id.btn_next));

		// alarm at the default 80 %
		click(wizard.findViewById(R.id.switch_alarm_data));
		click(wizard.findViewById(R.id.btn_next));
		assertTrue(wizard.isFinishing());

		DataLimit saved = MonitoringManager.getInstance().getDataLimits().get(0);
		assertEquals(80, saved.getWarnPercent());

		UsageActivity usage = openUsage();
		View home = usage.getSupportFragmentManager().getFragments().get(0).getView();
		assertEquals("10", ((TextView) home.findViewById(R.id.tv_cycle_days)).getText().toString());
		assertEquals(TimeFormat.formatDateOrWeekday(usage, start, 10),
				((TextView) home.findViewById(R.id.label_left)).getText().toString());
		assertEquals("0 B\u2006|\u20062 GB", summary(usage, R.id.usage_data_mobile));
		assertEquals("0 min", summary(usage, R.id.usage_calls_out));
		assertEquals("0 SMS", summary(usage, R.id.usage_sms));
	}

	@Test
	public void extendedPagesSetEachPlanApart() {
		UsageInput.record();
		SetupWizardActivity wizard = openWizard();

		// a weekly voice cycle beside the data cycle
		extended(wizard);
		((Spinner) wizard.findViewById(R.id.billingcycle_voice).findViewById(R.id.spinner_billing_period)).setSelection(1);
		ShadowLooper.idleMainLooper();
		click(wizard.findViewById(R.id.btn_next));

		// 200 minutes billed per started minute, SMS unlimited
		extended(wizard);
		type(wizard, R.id.et_voice, "200");
		type(wizard, R.id.tv_voice_billing_increment_1, "60");
		type(wizard, R.id.tv_voice_billing_increment_2, "60");
		click(wizard.findViewById(R.id.cb_sms_unlimited));
		click(wizard.findViewById(R.id.btn_next));
		click(wizard.findViewById(R.id.btn_next));
		assertTrue(wizard.isFinishing());

		assertEquals(Limit.Period.WEEK, MonitoringManager.getInstance().getCallLimits().get(0).getPeriod());
		UsageActivity usage = openUsage();
		assertEquals("30", ((TextView) usage.findViewById(R.id.tv_cycle_days)).getText().toString());
		// the 125 s call is billed as three minutes
		assertEquals("3\u2006|\u2006200 min", summary(usage, R.id.usage_calls_out));
		assertEquals("1 SMS", summary(usage, R.id.usage_sms));
	}
}
