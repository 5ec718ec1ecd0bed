package com.tm.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evnedex.tmplus.R;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.YAxis;
import com.tm.UsageInput;
import com.tm.activities.SettingsActivity;
import com.tm.activities.UsageActivity;
import com.tm.activities.UsageDetailsActivity;
import com.tm.collection.DataCollectionToggle;
import com.tm.limit.DataLimit;
import com.tm.limit.Limit;
import com.tm.monitoring.MonitoringManager;
import com.tm.monitoring.EngineRecordsTest;
import com.tm.monitoring.FreshCore;
import com.tm.usage.UsageStatsActivity;
import com.tm.util.DateHelper;
import com.tm.util.TimeFormat;
import com.tm.util.TrafficFormat;
import com.tm.util.format.TimeFormatter;
import com.tm.view.LabelTextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import static com.tm.UsageInput.MB;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The usage page and its details pages, and the middle generation's statistics, with usage
 * recorded on two days of the cycle.
 */
@RunWith(RobolectricTestRunner.class)
public class UsageScreensTest {

	private static final String SEP = "\u2006|\u2006";

	@Before
	public void recordUsage() {
		DataCollectionToggle.updateState(RuntimeEnvironment.getApplication());
		// the history requests run at once; their results arrive through the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		UsageInput.record();
	}

	@After
	public void dropCore() {
		FreshCore.drop();
	}

	private static String bytes(long value) {
		return TrafficFormat.formatBytesAuto(RuntimeEnvironment.getApplication(), value);
	}

	private static String summary(View page, int id) {
		return ((TextView) page.findViewById(id).findViewById(R.id.tv_summary)).getText().toString();
	}

	private static View page(AppCompatActivity activity, int index) {
		return activity.getSupportFragmentManager().getFragments().get(index).getView();
	}

	@Test
	public void usagePageShowsTheCycleAgainstThePlan() {
		UsageActivity activity = Robolectric.buildActivity(UsageActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		View home = page(activity, 0);
		assertEquals("30", ((TextView) home.findViewById(R.id.tv_cycle_days)).getText().toString());
		assertEquals(bytes(6 * MB) + SEP + bytes(1024 * MB), summary(home, R.id.usage_data_mobile));
		assertEquals(bytes(11 * MB), summary(home, R.id.usage_data_wifi));
		assertEquals("2" + SEP + "100 min", summary(home, R.id.usage_calls_out));
		assertEquals("1" + SEP + "50 SMS", summary(home, R.id.usage_sms));
		assertEquals("100%", summary(home, R.id.usage_location_out));
		assertEquals("0%", summary(home, R.id.usage_location_home));

		View roaming = page(activity, 1);
		assertEquals(bytes(0), summary(roaming, R.id.usage_data_mobile));
		assertEquals("0 min", summary(roaming, R.id.usage_calls_out));

		// the rows lead to the details of the cycle
		click(home.findViewById(R.id.usage_data_mobile));
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(UsageDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(UsageInput.cycleStart(), details.getLongExtra(UsageDetailsActivity.BILLING_START_TIMESTAMP_KEY, 0));
		click(home.findViewById(R.id.locationHeader));
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	private static UsageDetailsActivity details(UsageActivity usage, int row) {
		click(page(usage, 0).findViewById(row));
		Intent intent = shadowOf(usage).getNextStartedActivity();
		UsageDetailsActivity details = Robolectric.buildActivity(UsageDetailsActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return details;
	}

	/** A click; butterknife takes the next one only after the main looper ran. */
	private static void click(View view) {
		view.performClick();
		ShadowLooper.idleMainLooper();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Taps the bar of the given day of the cycle, as drawn on the screen. */
	private static void tapDay(Activity activity, int day) {
		View root = activity.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		BarChart chart = activity.findViewById(R.id.usage_bar_chart);
		float[] point = {day + 0.5f, 0};
		chart.getTransformer(YAxis.AxisDependency.LEFT).pointValuesToPixel(point);
		RectF content = chart.getViewPortHandler().getContentRect();
		long now = SystemClock.uptimeMillis();
		chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point[0], content.centerY(), 0));
		chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, point[0], content.centerY(), 0));
	}

	@Test
	public void detailsShowTheUsagePerDay() {
		UsageActivity usage = Robolectric.buildActivity(UsageActivity.class).setup().get();
		ShadowLooper.idleMainLooper();

		UsageDetailsActivity data = details(usage, R.id.usage_data_mobile);
		assertEquals(bytes(6 * MB), text(data, R.id.tv_usage_total));
		tapDay(data, 2);
		assertEquals(bytes(4 * MB), text(data, R.id.label_primary));
		tapDay(data, 5);
		assertEquals(bytes(2 * MB), text(data, R.id.label_primary));

		UsageDetailsActivity wifi = details(usage, R.id.usage_data_wifi);
		assertEquals(bytes(11 * MB), text(wifi, R.id.tv_usage_total));
		tapDay(wifi, 2);
		assertEquals(bytes(6 * MB), text(wifi, R.id.label_secondary));

		UsageDetailsActivity calls = details(usage, R.id.usage_calls_out);
		assertEquals(TimeFormat.formatElapsed(125), text(calls, R.id.tv_usage_total));
		tapDay(calls, 2);
		assertEquals(TimeFormat.formatElapsed(125), text(calls, R.id.label_primary));
		assertEquals(calls.getString(R.string.usage_details_selected_entry,
				TimeFormat.formatDateLong(calls, UsageInput.earlierDay())), text(calls, R.id.tv_usage_total_label));

		UsageDetailsActivity sms = details(usage, R.id.usage_sms);
		assertEquals("1 SMS", text(sms, R.id.tv_usage_total));
		tapDay(sms, 5);
		assertEquals("1", text(sms, R.id.label_primary));
	}

	/** The estimate of the cycle: the mobile data of its six days so far, today included, averaged over its 30 days. */
	@Test
	public void detailsEstimateTheCycleFromItsDaysSoFar() {
		UsageActivity usage = Robolectric.buildActivity(UsageActivity.class).setup().get();
		ShadowLooper.idleMainLooper();

		UsageDetailsActivity data = details(usage, R.id.usage_data_mobile);
		assertEquals(TrafficFormat.formatBytes(data, 30 * MB, 1),
				((LabelTextView) data.findViewById(R.id.ltv_estimated_usage)).getText().toString());
	}

	@Test
	public void oneDayPlanLabelsItsOneBarOnce() {
		DataLimit day = new DataLimit();
		day.setPeriod(Limit.Period.NUMBER_OF_DAYS);
		day.setNumDays(1);
		day.setStartTime(DateHelper.getStartOfDay(System.currentTimeMillis()));
		day.setLimit(100 * MB);
		MonitoringManager.getInstance().setDataLimits(Collections.singletonList(day));
		UsageActivity usage = Robolectric.buildActivity(UsageActivity.class).setup().get();
		ShadowLooper.idleMainLooper();

		BarChart chart = details(usage, R.id.usage_data_mobile).findViewById(R.id.usage_bar_chart);
		List<String> labels = ReflectionHelpers.callInstanceMethod(chart, "xLabels");
		assertEquals(1, labels.size());
	}

	/** The rows of a period block of the statistics: current label and value, twice. */
	private static String rows(View block) {
		StringBuilder rows = new StringBuilder();
		for (int id : new int[] {R.id.period_stats_current_value_1, R.id.period_stats_current_value_1_value,
				R.id.period_stats_current_value_2, R.id.period_stats_current_value_2_value}) {
			rows.append(((TextView) block.findViewById(id)).getText()).append(' ');
		}
		return rows.toString().trim();
	}

	@Test
	public void statisticsShowTheMobileAndWifiDataOfThePeriodAndToday() {
		Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), UsageStatsActivity.class.getName())
				.putExtra("VIEW_TYPE", 0);
		Activity stats = Robolectric.buildActivity(UsageStatsActivity.class, intent).setup().get();
		String mobile = stats.getString(R.string.evnedex_usage_mobile), wifi = stats.getString(R.string.evnedex_usage_wifi);
		assertEquals(mobile + " " + TimeFormatter.formatVolume(6 * MB) + " " + wifi + " " + TimeFormatter.formatVolume(11 * MB),
				rows(stats.findViewById(R.id.usage_period)));
		assertEquals(mobile + " " + TimeFormatter.formatVolume(2 * MB) + " " + wifi + " " + TimeFormatter.formatVolume(5 * MB),
				rows(stats.findViewById(R.id.usage_day)));
	}

	@Test
	public void callMissingFromTheCallLogCountsOnceWithItsDuration() throws Exception {
		// an outgoing call of 4 s (on the wall clock, by which the app measures calls) that the
		// phone writes to no call log
		Robolectric.setupContentProvider(EngineRecordsTest.PhoneProvider.class, "call_log");
		TelephonyManager tm = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "+4930123456");
		Thread.sleep(4000);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));

		UsageActivity usage = Robolectric.buildActivity(UsageActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		// with the call three days ago
		UsageDetailsActivity calls = details(usage, R.id.usage_calls_out);
		assertEquals(TimeFormat.formatElapsed(125 + 4), text(calls, R.id.tv_usage_total));
	}

	@Test
	public void batteryOptimizedAppAsksOnEveryThirdOpening() {
		for (int opening = 1; opening <= 3; opening++) {
			UsageActivity usage = Robolectric.buildActivity(UsageActivity.class).setup().get();
			View warning = usage.findViewById(R.id.battery_optimization_warning);
			assertEquals(opening == 3 ? View.VISIBLE : View.GONE, warning.getVisibility());
			if (opening == 3) {
				click(warning.findViewById(R.id.btn_alert_action));
				assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
						shadowOf(usage).getNextStartedActivity().getAction());
			}
		}
	}
}
