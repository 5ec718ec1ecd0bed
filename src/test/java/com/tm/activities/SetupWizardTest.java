package com.tm.activities;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import com.tm.permission.RuntimePermissionsActivity;
import com.tm.permission.UsageAccessPermissionActivity;
import com.tm.service.NetPerformService;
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

import java.util.Arrays;
import java.util.Collections;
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

	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		ShadowLooper.idleMainLooper();
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	@Test
	public void freshInstallFinishesTheWizardOnceThePermissionsAreGranted() {
		Application app = RuntimeEnvironment.getApplication();
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
		EULAActivity eula = next(Robolectric.buildActivity(UsageActivity.class).setup().get(), EULAActivity.class);
		click(eula.findViewById(R.id.btn_accept));
		// the system starts the monitoring service the app asked for
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(NetPerformService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(NetPerformService.class, service).create().startCommand(0, 1);

		// the user takes a while over the permissions and grants all in the system dialog
		RuntimePermissionsActivity runtime = next(next(eula, UsageActivity.class), RuntimePermissionsActivity.class);
		click(runtime.findViewById(R.id.btn_grant_permissions));
		ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
		String[] asked = shadowOf(runtime).getLastRequestedPermission().requestedPermissions;
		shadowOf(app).grantPermissions(asked);
		int[] granted = new int[asked.length];
		Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
		runtime.onRequestPermissionsResult(111, asked, granted);

		// usage access allowed in the system settings, which the screen then leaves for the usage page
		UsageAccessPermissionActivity usageAccess = next(runtime, UsageAccessPermissionActivity.class);
		click(usageAccess.findViewById(R.id.btn_next));
		assertEquals(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(usageAccess).getNextStartedActivity().getAction());
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		SetupWizardActivity wizard = next(next(next(usageAccess, UsageAccessPermissionActivity.class), UsageActivity.class),
				SetupWizardActivity.class);

		// the default cycle, 2 GB of data, no alarm: Finish saves the plan
		click(wizard.findViewById(R.id.btn_next));
		((RadioButton) wizard.findViewById(R.id.rb_data_type_gb)).setChecked(true);
		type(wizard, R.id.et_data, "2");
		click(wizard.findViewById(R.id.btn_next));
		click(wizard.findViewById(R.id.btn_next));
		assertTrue(wizard.isFinishing());
		UsageActivity usage = next(wizard, UsageActivity.class);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("0 B\u2006|\u20062 GB", summary(usage, R.id.usage_data_mobile));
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

		// 200 minutes billed per started minute, SMS unlimited; the cleared voice field stays empty
		// for the new value
		extended(wizard);
		type(wizard, R.id.et_voice, "");
		assertEquals("", ((EditText) wizard.findViewById(R.id.et_voice)).getText().toString());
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

	@Test
	public void enabledDataAlarmKeepsItsStoredPercentage() {
		ReadyUser.ready();
		DataLimit plan = new DataLimit();
		plan.setLimit(1024 * 1024 * 1024);
		plan.setWarnPercent(90);
		MonitoringManager.getInstance().setDataLimits(Collections.singletonList(plan));

		// the alarm page switched to the extended setup once; the wizard opens it so from then on
		SetupWizardActivity wizard = openWizard();
		click(wizard.findViewById(R.id.btn_next));
		click(wizard.findViewById(R.id.btn_next));
		extended(wizard);
		click(wizard.findViewById(R.id.btn_next));
		wizard = openWizard();
		click(wizard.findViewById(R.id.btn_next));
		click(wizard.findViewById(R.id.btn_next));
		click(wizard.findViewById(R.id.btn_next));
		assertTrue(wizard.isFinishing());

		assertEquals(90, MonitoringManager.getInstance().getDataLimits().get(0).getWarnPercent());
	}

	@Test
	public void extendedLimitsPageOpenedFirstKeepsTheStoredDataLimit() {
		ReadyUser.ready();
		DataLimit plan = new DataLimit();
		plan.setLimit(1024 * 1024 * 1024);
		MonitoringManager.getInstance().setDataLimits(Collections.singletonList(plan));

		// the limits page switched to the extended setup once; the wizard opens it so from then on
		SetupWizardActivity wizard = openWizard();
		click(wizard.findViewById(R.id.btn_next));
		extended(wizard);
		click(wizard.findViewById(R.id.btn_next));
		click(wizard.findViewById(R.id.btn_next));
		wizard = openWizard();
		click(wizard.findViewById(R.id.btn_next));
		assertEquals("1", ((EditText) wizard.findViewById(R.id.et_data)).getText().toString());
		click(wizard.findViewById(R.id.btn_next));
		click(wizard.findViewById(R.id.btn_next));
		assertTrue(wizard.isFinishing());

		assertEquals(1024 * 1024 * 1024, MonitoringManager.getInstance().getDataLimits().get(0).getLimit());
	}
}
