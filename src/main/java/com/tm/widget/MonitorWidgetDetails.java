/*
 * Draws the detailed data widget: week and month totals split into received and sent traffic, a
 * roaming-aware mobile icon and a speed-test button. It keeps no state. onUpdate starts DataSyncer
 * and draws with a null intent, while a DATAUPDATE broadcast draws from the intent's extras.
 * buildViews chooses between an error view, shown while the feature is off, and the usage view,
 * then applies theme styling. updateWidget pushes the result to every placed instance of this
 * provider.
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
import com.tm.util.DataSyncer;
import com.tm.util.ThemeResources;
import com.tm.util.TrafficFormat;
import com.tm.util.Utils2;

public class MonitorWidgetDetails extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // startNetPerform is called before drawing, and the widget is then drawn without figures
        // because no intent is passed.
        DataSyncer.startNetPerform();

        updateWidget(context, null);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        final String action = intent.getAction();
        // Broadcasts without an action are ignored, and only the data update action redraws.
        if (action != null && action.equals("com.tm.intent.action.DATAUPDATE")) {
            updateWidget(context, intent);
        }
    }

    private void updateWidget(Context context, Intent intent) {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        final RemoteViews updateViews = buildViews(context, intent);

        final ComponentName thisWidget = new ComponentName(context, getClass());
        // Updating by ComponentName replaces the views of all placed instances of this provider.
        appWidgetManager.updateAppWidget(thisWidget, updateViews);
    }

    private RemoteViews buildViews(final Context context, final Intent intent) {
        final RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_4x1);

        // While the feature is off, the usage area is hidden, an error text is shown and tapping
        // anywhere on the widget opens EULAActivity. No speed-test or usage click targets are set
        // in this case.
        if (!Utils2.isFeatureEnabled()) {
            updateViews.setViewVisibility(R.id.LayoutAppTraffic, View.GONE);
            updateViews.setViewVisibility(R.id.tv_widget_error, View.VISIBLE);
            final Intent launchMain = new Intent(context, EULAActivity.class);
            final PendingIntent launchDetail = PendingIntent.getActivity(context, 0, launchMain, PendingIntent.FLAG_UPDATE_CURRENT);
            updateViews.setOnClickPendingIntent(R.id.Layout4x1, launchDetail);
        } else {
            // Visibilities are set explicitly in both branches so the result does not depend on
            // the layout's defaults.
            updateViews.setViewVisibility(R.id.LayoutAppTraffic, View.VISIBLE);
            updateViews.setViewVisibility(R.id.tv_widget_error, View.GONE);
            final Intent testIntent = new Intent(context, SpeedTestActivity.class);
            final PendingIntent testPendingIntent = PendingIntent.getActivity(context, 0, testIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The speed-test button and the traffic area get separate PendingIntents; both use
            // request code 0 but target different activities, so they stay distinct.
            updateViews.setOnClickPendingIntent(R.id.btn_speed_test, testPendingIntent);

            final Intent launchMain = new Intent(context, UsageActivity.class);
            final PendingIntent launchDetail = PendingIntent.getActivity(context, 0, launchMain, PendingIntent.FLAG_UPDATE_CURRENT);
            updateViews.setOnClickPendingIntent(R.id.widget_traffic, launchDetail);

            // Figures are written only when an intent is present, so the null intent from onUpdate
            // leaves the layout's own texts and icon in place.
            if (intent != null) {
                // Each absent extra defaults to 0, and the six values are read independently: the
                // combined totals come from their own extras and are not summed from the received
                // and sent values.
                final long rxTxW = intent.getLongExtra("com.tm.extra.RxTxW", 0);
                final long rxTxM = intent.getLongExtra("com.tm.extra.RxTxM", 0);
                final long rxW = intent.getLongExtra("com.tm.extra.RxW", 0);
                final long txW = intent.getLongExtra("com.tm.extra.TxW", 0);
                final long rxM = intent.getLongExtra("com.tm.extra.RxM", 0);
                final long txM = intent.getLongExtra("com.tm.extra.TxM", 0);
                updateViews.setTextViewText(R.id.TrafficWidgetTxtRxTxW, TrafficFormat.formatBytesAuto(context, rxTxW));
                updateViews.setTextViewText(R.id.TrafficWidgetTxtRxTxM, TrafficFormat.formatBytesAuto(context, rxTxM));
                updateViews.setTextViewText(R.id.TrafficWidgetTxtRxW, TrafficFormat.formatBytesAuto(context, rxW));
                updateViews.setTextViewText(R.id.TrafficWidgetTxtTxW, TrafficFormat.formatBytesAuto(context, txW));
                updateViews.setTextViewText(R.id.TrafficWidgetTxtRxM, TrafficFormat.formatBytesAuto(context, rxM));
                updateViews.setTextViewText(R.id.TrafficWidgetTxtTxM, TrafficFormat.formatBytesAuto(context, txM));

                // Roaming shows a dedicated mobile icon, otherwise a network tower; the tint
                // applied later colours whichever one was set.
                final boolean roaming = intent.getBooleanExtra("com.tm.extra.roaming", false);
                if (roaming) {
                    updateViews.setImageViewResource(R.id.iv_mobile, R.drawable.ic_mobile_r);
                } else {
                    updateViews.setImageViewResource(R.id.iv_mobile, R.drawable.ic_network_tower);
                }
            }
        }

        // Theme styling runs after both branches and on every rebuild, so the error view is themed
        // too.
        updateViews.setInt(R.id.widget_traffic, ThemeResources.SET_BACKGROUND_RESOURCE, ThemeResources.widgetBodyBackground());
        updateViews.setTextColor(R.id.AppName, ThemeResources.widgetHeaderTextColor(context));
        updateViews.setInt(R.id.header, ThemeResources.SET_BACKGROUND_RESOURCE, ThemeResources.widgetHeaderBackground());
        updateViews.setTextColor(R.id.TrafficWidgetTxtRxTxW, ThemeResources.widgetBodyTextColor(context));
        updateViews.setTextColor(R.id.TrafficWidgetTxtRxTxM, ThemeResources.widgetBodyTextColor(context));
        updateViews.setTextColor(R.id.TrafficWidgetTxtRxW, ThemeResources.widgetBodyTextColor(context));
        updateViews.setTextColor(R.id.TrafficWidgetTxtTxW, ThemeResources.widgetBodyTextColor(context));
        updateViews.setTextColor(R.id.TrafficWidgetTxtRxM, ThemeResources.widgetBodyTextColor(context));
        updateViews.setTextColor(R.id.TrafficWidgetTxtTxM, ThemeResources.widgetBodyTextColor(context));
        // Every icon, including the speed-test button, gets the same tint colour, and both
        // dividers use the theme divider colour.
        updateViews.setInt(R.id.iv_widget_sum_wifi, ThemeResources.SET_COLOR_FILTER, ThemeResources.widgetTintColor(context));
        updateViews.setInt(R.id.iv_widget_down_wifi, ThemeResources.SET_COLOR_FILTER, ThemeResources.widgetTintColor(context));
        updateViews.setInt(R.id.iv_widget_up_wifi, ThemeResources.SET_COLOR_FILTER, ThemeResources.widgetTintColor(context));
        updateViews.setInt(R.id.iv_widget_sum_mobile, ThemeResources.SET_COLOR_FILTER, ThemeResources.widgetTintColor(context));
        updateViews.setInt(R.id.iv_widget_down_mobile, ThemeResources.SET_COLOR_FILTER, ThemeResources.widgetTintColor(context));
        updateViews.setInt(R.id.iv_widget_up_mobile, ThemeResources.SET_COLOR_FILTER, ThemeResources.widgetTintColor(context));
        updateViews.setInt(R.id.btn_speed_test, ThemeResources.SET_COLOR_FILTER, ThemeResources.widgetTintColor(context));
        updateViews.setInt(R.id.iv_wifi, ThemeResources.SET_COLOR_FILTER, ThemeResources.widgetTintColor(context));
        updateViews.setInt(R.id.iv_mobile, ThemeResources.SET_COLOR_FILTER, ThemeResources.widgetTintColor(context));
        updateViews.setInt(R.id.dividerWifi, ThemeResources.SET_BACKGROUND_RESOURCE, ThemeResources.dividerColor());
        updateViews.setInt(R.id.dividerMobile, ThemeResources.SET_BACKGROUND_RESOURCE, ThemeResources.dividerColor());
        return updateViews;
    }

}
