/*
 * Draws a small data widget showing the week and month traffic totals and a roaming-aware mobile
 * icon. It keeps no state. onUpdate starts DataSyncer and draws with a null intent, while a
 * DATAUPDATE broadcast draws directly from the intent's extras. buildViews assembles the
 * RemoteViews, and updateWidget pushes it to every placed instance of this provider.
 */
package com.tm.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.evnedex.tmplus.R;
import com.tm.activities.UsageActivity;
import com.tm.util.DataSyncer;
import com.tm.util.ThemeResources;
import com.tm.util.TrafficFormat;

public class MonitorWidgetData extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        DataSyncer.startNetPerform();

        updateWidget(context, null);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // Only the app's data update action triggers a redraw; the base call above has already
        // handled the standard widget broadcasts.
        if (intent.getAction().equals("com.tm.intent.action.DATAUPDATE")) {
            updateWidget(context, intent);
        }
    }

    private void updateWidget(Context context, Intent intent) {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        final RemoteViews updateViews = buildViews(context, intent);

        final ComponentName thisWidget = new ComponentName(context, getClass());
        appWidgetManager.updateAppWidget(thisWidget, updateViews);
    }

    private RemoteViews buildViews(final Context context, final Intent intent) {
        final RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_data);

        final Intent launchMain = new Intent(context, UsageActivity.class);
        // Tapping the traffic area opens UsageActivity; this click target is set on every rebuild,
        // whatever the intent holds.
        final PendingIntent launchDetail = PendingIntent.getActivity(context, 0, launchMain, PendingIntent.FLAG_UPDATE_CURRENT);
        updateViews.setOnClickPendingIntent(R.id.LayoutAppTraffic, launchDetail);

        // With a null intent, as from onUpdate, the traffic texts and mobile icon are not set and
        // keep the layout's own content. An intent missing an extra passes 0 to the formatter, or
        // selects the non-roaming icon.
        if (intent != null) {
            final long rxTxW = intent.getLongExtra("com.tm.extra.RxTxW", 0);
            final long rxTxM = intent.getLongExtra("com.tm.extra.RxTxM", 0);

            updateViews.setTextViewText(R.id.TrafficWidgetTxtRxTxW, TrafficFormat.formatBytesAuto(context, rxTxW));
            updateViews.setTextViewText(R.id.TrafficWidgetTxtRxTxM, TrafficFormat.formatBytesAuto(context, rxTxM));

            final boolean roaming = intent.getBooleanExtra("com.tm.extra.roaming", false);
            if (roaming) {
                updateViews.setImageViewResource(R.id.TrafficWidgetMobileSymbol, R.drawable.ic_widget_mobile_r);
            } else {
                updateViews.setImageViewResource(R.id.TrafficWidgetMobileSymbol, R.drawable.ic_widget_mobile);
            }
        }
        // Theme styling uses the small body and header backgrounds and is applied on every
        // rebuild, including when no data was received.
        updateViews.setInt(R.id.widget_body_data, ThemeResources.SET_BACKGROUND_RESOURCE, ThemeResources.widgetBodySmallBackground());
        updateViews.setTextColor(R.id.header_text_widget_data, ThemeResources.widgetHeaderTextColor(context));
        updateViews.setTextColor(R.id.TrafficWidgetTxtRxTxW, ThemeResources.widgetBodyTextColor(context));
        updateViews.setTextColor(R.id.TrafficWidgetTxtRxTxM, ThemeResources.widgetBodyTextColor(context));
        updateViews.setInt(R.id.header_body_widget_data, ThemeResources.SET_BACKGROUND_RESOURCE, ThemeResources.widgetHeaderSmallBackground());
        updateViews.setInt(R.id.TrafficWidgetWifiSymbol, ThemeResources.SET_COLOR_FILTER, ThemeResources.widgetTintColor(context));
        updateViews.setInt(R.id.TrafficWidgetMobileSymbol, ThemeResources.SET_COLOR_FILTER, ThemeResources.widgetTintColor(context));
        return updateViews;
    }
}
