package com.tm.widget;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.evnedex.tmplus.R;
import com.tm.UsageInput;
import com.tm.activities.SpeedTestActivity;
import com.tm.activities.UsageActivity;
import com.tm.collection.DataCollectionToggle;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.FreshCore;
import com.tm.util.TrafficFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static com.tm.UsageInput.MB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen widgets, added to Robolectric's widget host, show the counters of the plan's
 * cycle that the engine hands to WidgetUpdateBroadcaster, and open the app when tapped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHostShadow.class)
public class WidgetsTest {

	@Before
	public void freshPreferences() {
		DataCollectionToggle.updateState(RuntimeEnvironment.getApplication());
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void dropCore() {
		FreshCore.drop();
	}

	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	private static String bytes(long value) {
		return TrafficFormat.formatBytesAuto(RuntimeEnvironment.getApplication(), value);
	}

	@Test
	public void widgetsShowTheCounters() {
		UsageInput.record();
		Application app = RuntimeEnvironment.getApplication();
		ShadowAppWidgetManager host = Shadow.extract(AppWidgetManager.getInstance(app));
		int data = host.createWidget(MonitorWidgetData.class, R.layout.widget_data);
		int details = host.createWidget(MonitorWidgetDetails.class, R.layout.widget_4x1);
		int voice = host.createWidget(MonitorWidgetVoice.class, R.layout.widget_voice);
		int sms = host.createWidget(MonitorWidgetSms.class, R.layout.widget_sms);
		int all = host.createWidget(MonitorWidget.class, R.layout.widget_4x1_plus);

		// the process ends; the launcher's next widget update starts monitoring again, whose first
		// sample hands the cycle's usage to every widget
		CoreMediator.stopMonitoring();
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, MonitorWidgetData.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {data}));
		ShadowLooper.idleMainLooper();

		assertEquals(bytes(6 * MB), text(host.getViewFor(data), R.id.TrafficWidgetTxtRxTxM));
		assertEquals(bytes(11 * MB), text(host.getViewFor(data), R.id.TrafficWidgetTxtRxTxW));
		View detailsView = host.getViewFor(details);
		assertEquals(bytes(6 * MB), text(detailsView, R.id.TrafficWidgetTxtRxTxM));
		assertEquals(bytes(5 * MB), text(detailsView, R.id.TrafficWidgetTxtRxM));
		assertEquals(bytes(11 * MB), text(detailsView, R.id.TrafficWidgetTxtRxTxW));
		assertEquals("2 min", text(host.getViewFor(voice), R.id.VoiceWidgetMO));
		assertEquals("1", text(host.getViewFor(sms), R.id.SMSWidgetMO));
		View allView = host.getViewFor(all);
		assertEquals(bytes(6 * MB), text(allView, R.id.TrafficWidgetTxtRxTxM));
		assertEquals("2 min", text(allView, R.id.TrafficWidgetVoiceMO));
		assertEquals("1", text(allView, R.id.SMSWidgetMO));

		allView.findViewById(R.id.widget_traffic).performClick();
		assertEquals(UsageActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		allView.findViewById(R.id.btn_speed_test).performClick();
		assertEquals(SpeedTestActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void configureScreenSetsTheWidgetUpOnceTheTermsAreAccepted() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAppWidgetManager host = Shadow.extract(AppWidgetManager.getInstance(app));
		int id = host.createWidget(MonitorWidgetSms.class, R.layout.widget_sms);
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.initialLayout = R.layout.widget_sms;
		host.putWidgetInfo(id, info);

		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, MonitorWidgetChecker.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		MonitorWidgetChecker checker = Robolectric.buildActivity(MonitorWidgetChecker.class, configure).setup().get();
		assertFalse(checker.isFinishing());
		checker.findViewById(R.id.btn_accept).performClick();
		ShadowLooper.idleMainLooper();

		assertTrue(checker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(checker).getResultCode());
		assertEquals(id, shadowOf(checker).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}
}
