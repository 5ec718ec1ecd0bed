/*
 * Renders a combined data, voice and SMS usage widget and keeps the last received figures in
 * static fields. Data, voice or SMS update broadcasts reach onReceive, which passes the intent to
 * updateWidget. That method merges the intent's extras into the stored values and then draws the
 * layout from the stored values. onUpdate starts DataSyncer, queries the engine and then redraws
 * from the stored values alone, using a null intent. Each redraw builds a fresh RemoteViews and
 * pushes it to every placed instance of this provider.
 */
package com.tm.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.evnedex.tmplus.R;
import com.tm.activities.EULAActivity;
import com.tm.activities.SpeedTestActivity;
import com.tm.activities.UsageActivity;
import com.tm.monitoring.CoreMediator;
import com.tm.util.DataSyncer;
import com.tm.util.ThemeResources;
import com.tm.util.TrafficFormat;
import com.tm.util.Utils2;

public class MonitorWidget extends AppWidgetProvider {
	/**
	 * These are static, so every instance of this provider in the process shares them. The last
	 * received figures therefore stay available to later broadcasts, including an onUpdate that
	 * carries no data. They start at zero and false until an update intent supplies values.
	 */
	private static long rxTxWeek, rxTxMonth, callOutDuration, callInDuration, smsOutCount, smsInCount;
	private static boolean roaming;
	/**
	 * Asks WidgetUpdateBroadcaster, obtained with the CoreMediator context, to send all updates;
	 * this method draws nothing itself.
	 */
	public static void refresh() { WidgetUpdateBroadcaster.getInstance(com.tm.monitoring.CoreMediator.getContext()).sendAllUpdates(); }

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		DataSyncer.startNetPerform();
		// Any exception from the engine queries is reported and swallowed, so the widget below is
		// still redrawn; the query results are not used here.
		try {
			CoreMediator.getEngine().getLastSignal();
			CoreMediator.getEngine().getStatistics();
		} catch (Exception e) {
			CoreMediator.reportException(e);
		}

		// A null intent leaves the stored figures untouched, so the widget is redrawn with
		// whatever was last received.
		updateWidget(context, null);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class dispatches the standard widget broadcasts, such as the system update that
		// leads to onUpdate; the checks below handle only the app's own three update actions.
		super.onReceive(context, intent);

		final String action = intent.getAction();
		// Broadcasts without an action are ignored rather than compared.
		if (action != null) {
			if(action.equals("com.tm.intent.action.DATAUPDATE")
					|| action.equals("com.tm.intent.action.VOICEUPDATE")
					|| action.equals("com.tm.intent.action.SMSUPDATE")){
				updateWidget(context, intent);
			}
		}

	}

	private void updateWidget(Context context, Intent intent) {
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		// only values present in the intent replace the stored ones
		if(intent != null){
			// Each pair of extras is replaced together when either one is present, so an intent
			// carrying only the week total sets the month total to 0. A group whose extras are all
			// absent keeps its previous values, which lets a voice update leave the data figures
			// alone.
			if (intent.hasExtra("com.tm.extra.RxTxW") || intent.hasExtra("com.tm.extra.RxTxM")) {
				this.rxTxWeek = intent.getLongExtra("com.tm.extra.RxTxW", 0);
				this.rxTxMonth = intent.getLongExtra("com.tm.extra.RxTxM", 0);
			}

			if (intent.hasExtra("com.tm.extra.call_dur_in") || intent.hasExtra("com.tm.extra.call_dur_out")) {
				this.callOutDuration = intent.getLongExtra("com.tm.extra.call_dur_out", 0);
				this.callInDuration = intent.getLongExtra("com.tm.extra.call_dur_in", 0);
			}

			if (intent.hasExtra("com.tm.extra.sms_count_in") || intent.hasExtra("com.tm.extra.sms_count_out")) {
				this.smsOutCount = intent.getLongExtra("com.tm.extra.sms_count_out", 0);
				this.smsInCount = intent.getLongExtra("com.tm.extra.sms_count_in", 0);
			}

			// Unlike the figures, roaming is overwritten by every non-null intent, and an intent
			// without this extra sets it to false.
			this.roaming = intent.getBooleanExtra("com.tm.extra.roaming", false);
		}

		final RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_4x1_plus);

		// With the feature off, the usage area and speed-test button are hidden, an error text is
		// shown and tapping the whole widget opens EULAActivity. Visibilities are set in both
		// branches so the outcome does not depend on the layout's defaults.
		if (!Utils2.isFeatureEnabled()) {
			updateViews.setViewVisibility(R.id.LayoutAppTraffic, View.GONE);
			updateViews.setViewVisibility(R.id.btn_speed_test, View.GONE);
			updateViews.setViewVisibility(R.id.tv_widget_error, View.VISIBLE);
			Intent launchMain = new Intent(context, EULAActivity.class);
			PendingIntent launchDetail = PendingIntent.getActivity(context, 0, launchMain, PendingIntent.FLAG_UPDATE_CURRENT);
			updateViews.setOnClickPendingIntent(R.id.Layout4x1, launchDetail);
		} else {
			updateViews.setViewVisibility(R.id.LayoutAppTraffic, View.VISIBLE);
			updateViews.setViewVisibility(R.id.btn_speed_test, View.VISIBLE);
			updateViews.setViewVisibility(R.id.tv_widget_error, View.GONE);
			final Intent testIntent = new Intent(context, SpeedTestActivity.class);
			final PendingIntent testPendingIntent = PendingIntent.getActivity(context, 0, testIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			updateViews.setOnClickPendingIntent(R.id.btn_speed_test, testPendingIntent);

			final Intent launchMain = new Intent(context, UsageActivity.class);
			// Both PendingIntents use request code 0 but target different activities, so the
			// system keeps them as separate PendingIntents instead of merging them.
			final PendingIntent launchDetail = PendingIntent.getActivity(context, 0, launchMain, PendingIntent.FLAG_UPDATE_CURRENT);
			updateViews.setOnClickPendingIntent(R.id.widget_traffic, launchDetail);

			final String callSymbol = " " + context.getString(R.string.usage_minutes_duration_abbreviation);
			// Durations are divided by 60 with integer division, so a stored 150 becomes "2"
			// followed by a space and the minutes abbreviation, and 59 becomes "0".
			final String textCallOut = (this.callOutDuration / 60) + callSymbol;
			final String textCallIn = (this.callInDuration / 60) + callSymbol;

			updateViews.setTextViewText(R.id.TrafficWidgetTxtRxTxW, TrafficFormat.formatBytesAuto(context, this.rxTxWeek));
			updateViews.setTextViewText(R.id.TrafficWidgetTxtRxTxM, TrafficFormat.formatBytesAuto(context, this.rxTxMonth));
			updateViews.setTextViewText(R.id.TrafficWidgetVoiceMO, textCallOut);
			updateViews.setTextViewText(R.id.TrafficWidgetVoiceMT, textCallIn);
			updateViews.setTextViewText(R.id.SMSWidgetMT, "" + this.smsInCount);
			updateViews.setTextViewText(R.id.SMSWidgetMO, "" + this.smsOutCount);

			// Roaming swaps the mobile, voice and SMS icons for their roaming variants; the tint
			// applied further down colours whichever icon is chosen.
			if (this.roaming) {
				updateViews.setImageViewResource(R.id.iv_mobile, R.drawable.ic_widget_mobile_r);
				updateViews.setImageViewResource(R.id.iv_widget_voice_mo, R.drawable.ic_widget_voice_up_r);
				updateViews.setImageViewResource(R.id.iv_widget_voice_mt, R.drawable.ic_widget_voice_down_r);
				updateViews.setImageViewResource(R.id.iv_widget_sms_mo, R.drawable.ic_widget_sms_up_r);
				updateViews.setImageViewResource(R.id.iv_widget_sms_mt, R.drawable.ic_widget_sms_down_r);
			} else {
				updateViews.setImageViewResource(R.id.iv_mobile, R.drawable.ic_widget_mobile);
				updateViews.setImageViewResource(R.id.iv_widget_voice_mo, R.drawable.ic_widget_voice_up);
				updateViews.setImageViewResource(R.id.iv_widget_voice_mt, R.drawable.ic_widget_voice_down);
				updateViews.setImageViewResource(R.id.iv_widget_sms_mo, R.drawable.ic_widget_sms_up);
				updateViews.setImageViewResource(R.id.iv_widget_sms_mt, R.drawable.ic_widget_sms_down);
			}
		}
		// Theme colours and backgrounds are applied after both branches and after the icons are
		// chosen, so the feature-off view is themed the same way.
		updateViews.setInt(R.id.widget_traffic, ThemeResources.SET_BACKGROUND_RESOURCE, ThemeResources.widgetBodyBackground());
		updateViews.setTextColor(R.id.AppName, ThemeResources.widgetHeaderTextColor(context));
		updateViews.setInt(R.id.header, ThemeResources.SET_BACKGROUND_RESOURCE, ThemeResources.widgetHeaderBackground());
		updateViews.setTextColor(R.id.TrafficWidgetTxtRxTxW, ThemeResources.widgetBodyTextColor(context));
		updateViews.setTextColor(R.id.TrafficWidgetTxtRxTxM, ThemeResources.widgetBodyTextColor(context));
		updateViews.setTextColor(R.id.TrafficWidgetVoiceMO, ThemeResources.widgetBodyTextColor(context));
		updateViews.setTextColor(R.id.TrafficWidgetVoiceMT, ThemeResources.widgetBodyTextColor(context));
		updateViews.setTextColor(R.id.SMSWidgetMT, ThemeResources.widgetBodyTextColor(context));
		updateViews.setTextColor(R.id.SMSWidgetMO, ThemeResources.widgetBodyTextColor(context));
		updateViews.setInt(R.id.iv_wifi, ThemeResources.SET_COLOR_FILTER, ThemeResources.widgetTintColor(context));
		updateViews.setInt(R.id.iv_mobile, ThemeResources.SET_COLOR_FILTER, ThemeResources.widgetTintColor(context));
		updateViews.setInt(R.id.iv_widget_voice_mo, ThemeResources.SET_COLOR_FILTER, ThemeResources.widgetTintColor(context));
		updateViews.setInt(R.id.iv_widget_voice_mt, ThemeResources.SET_COLOR_FILTER, ThemeResources.widgetTintColor(context));
		updateViews.setInt(R.id.iv_widget_sms_mo, ThemeResources.SET_COLOR_FILTER, ThemeResources.widgetTintColor(context));
		updateViews.setInt(R.id.iv_widget_sms_mt, ThemeResources.SET_COLOR_FILTER, ThemeResources.widgetTintColor(context));
		updateViews.setInt(R.id.btn_speed_test, ThemeResources.SET_COLOR_FILTER, ThemeResources.widgetTintColor(context));
		updateViews.setInt(R.id.divider_1, ThemeResources.SET_BACKGROUND_RESOURCE, ThemeResources.dividerColor());
		updateViews.setInt(R.id.divider_2, ThemeResources.SET_BACKGROUND_RESOURCE, ThemeResources.dividerColor());
		updateViews.setInt(R.id.divider_3, ThemeResources.SET_BACKGROUND_RESOURCE, ThemeResources.dividerColor());

		// Updating by ComponentName replaces the views of every placed instance of this provider
		// at once, so they all show the same figures.
		final ComponentName thisWidget = new ComponentName(context, getClass());
		appWidgetManager.updateAppWidget(thisWidget, updateViews);
	}
}
