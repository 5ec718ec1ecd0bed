/*
 * Draws a small SMS widget showing incoming and outgoing message counts with roaming-aware icons.
 * onUpdate starts DataSyncer and queries the engine's statistics, reporting any exception instead
 * of throwing it, then draws with a null intent. An SMSUPDATE broadcast draws from the intent's
 * extras instead. buildViews is static because it depends only on its arguments, and updateWidget
 * pushes its result to every placed instance of this provider.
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
import com.tm.monitoring.CoreMediator;
import com.tm.util.DataSyncer;
import com.tm.util.ThemeResources;

public class MonitorWidgetSms extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        DataSyncer.startNetPerform();

        // A failing statistics query is reported and swallowed so the widget is still drawn; its
        // result is not used here.
        try {
            CoreMediator.getEngine().getStatistics();
        } catch (Exception e) {
            CoreMediator.reportException(e);
        }

        updateWidget(context, null);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // Only the app's SMS update action redraws; standard widget broadcasts are left to the
        // base class.
        if (intent.getAction().equals("com.tm.intent.action.SMSUPDATE")) {
            updateWidget(context, intent);
        }
    }

    private void updateWidget(Context context, Intent intent) {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        final RemoteViews updateViews = buildViews(context, intent);

        final ComponentName thisWidget = new ComponentName(context, getClass());
        appWidgetManager.updateAppWidget(thisWidget, updateViews);
    }

    private static RemoteViews buildViews(final Context context, final Intent intent) {
        final RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_sms);

        final Intent launchMain = new Intent(context, UsageActivity.class);
        final PendingIntent launchDetail = PendingIntent.getActivity(context, 0, launchMain, PendingIntent.FLAG_UPDATE_CURRENT);
        // Tapping the SMS area opens UsageActivity; this click target is set on every rebuild,
        // whatever the intent holds.
        updateViews.setOnClickPendingIntent(R.id.LayoutSms, launchDetail);

        // The null intent from onUpdate leaves the counts and icons as the layout defines them. A
        // missing count extra shows 0, and concatenating with an empty string turns the long into
        // plain decimal text.
        if (intent != null) {
            updateViews.setTextViewText(R.id.SMSWidgetMT, "" + intent.getLongExtra("com.tm.extra.sms_count_in", 0));
            updateViews.setTextViewText(R.id.SMSWidgetMO, "" + intent.getLongExtra("com.tm.extra.sms_count_out", 0));

            final boolean roaming = intent.getBooleanExtra("com.tm.extra.roaming", false);
            // Roaming selects the roaming variants of both arrow icons; the tint applied below
            // colours whichever set was chosen.
            if (roaming) {
                updateViews.setImageViewResource(R.id.SMSWidgetMOSymbol, R.drawable.ic_widget_sms_up_r);
                updateViews.setImageViewResource(R.id.SMSWidgetMTSymbol, R.drawable.ic_widget_sms_down_r);
            } else {
                updateViews.setImageViewResource(R.id.SMSWidgetMOSymbol, R.drawable.ic_widget_sms_up);
                updateViews.setImageViewResource(R.id.SMSWidgetMTSymbol, R.drawable.ic_widget_sms_down);
            }
        }
        updateViews.setInt(R.id.widget_body_sms, ThemeResources.SET_BACKGROUND_RESOURCE, ThemeResources.widgetBodySmallBackground());
        updateViews.setTextColor(R.id.header_text_widget_sms, ThemeResources.widgetHeaderTextColor(context));
        updateViews.setInt(R.id.header_body_widget_sms, ThemeResources.SET_BACKGROUND_RESOURCE, ThemeResources.widgetHeaderSmallBackground());
        updateViews.setTextColor(R.id.SMSWidgetMT, ThemeResources.widgetBodyTextColor(context));
        updateViews.setTextColor(R.id.SMSWidgetMO, ThemeResources.widgetBodyTextColor(context));
        updateViews.setInt(R.id.SMSWidgetMOSymbol, ThemeResources.SET_COLOR_FILTER, ThemeResources.widgetTintColor(context));
        updateViews.setInt(R.id.SMSWidgetMTSymbol, ThemeResources.SET_COLOR_FILTER, ThemeResources.widgetTintColor(context));

        return updateViews;
    }
}
