/*
 * Drives a small home-screen widget that shows incoming and outgoing SMS counts, each next to a
 * symbol. buildViews makes the RemoteViews with two tap targets that open UsageActivity. When it
 * is given a com.tm.intent.sms.update intent, it writes the two counts and picks a pair of
 * drawables from the roaming flag and the icon-style preference. onEnabled, and onUpdate while
 * nothing is pushed yet, install the layout with only the tap targets. onUpdate then asks Monitor
 * to refresh both the general and the SMS data and broadcasts SrvUpdate. onReceive redraws every
 * instance of this provider when the SMS update action arrives. LocalPrefs tracks whether, and
 * when, this widget was first added.
 */
package com.tm.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.tm.util.ActivityLauncher;
import com.tm.monitoring.Monitor;
import com.tm.prefs.local.LocalPrefs;
import com.tm.activities.UsageActivity;

public class MonitorWidget_small_sms extends AppWidgetProvider {
    /**
     * pushUpdate sets this and onDisabled clears it; while it is true, onUpdate does not push the
     * layout with only tap targets again.
     */
    private boolean updated;

    private static RemoteViews buildViews(Context context, Intent intent) {
        new ActivityLauncher();
        // This widget asks ActivityLauncher for layout selector 3, yet reuses the data widget's
        // tap-target ids, so that layout needs those ids too.
        RemoteViews views = new RemoteViews(context.getPackageName(), ActivityLauncher.getLayoutId(3));
        // Request code 0 with FLAG_UPDATE_CURRENT means each rebuild reuses one matching
        // PendingIntent instead of adding new ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, UsageActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(com.tm.R.id.data_traffic, pendingIntent);
        views.setOnClickPendingIntent(com.tm.R.id.TrafficDataClickableArea, pendingIntent);
        // A null intent, as passed by pushUpdate, leaves the counts and symbols at the layout's
        // defaults, because updateAppWidget replaces the whole view set.
        if (intent != null) {
            // The counts are int extras that default to 0 and are turned into text by appending
            // "", so a missing count shows as "0".
            views.setTextViewText(com.tm.R.id.SMSWidgetMT, intent.getIntExtra("sms_count_in", 0) + "");
            views.setTextViewText(com.tm.R.id.SMSWidgetMO, intent.getIntExtra("sms_count_out", 0) + "");

            boolean roaming = intent.getBooleanExtra("roaming", false);
            // A non-numeric preference string makes parseInt throw. Style 0 picks the ic_sms_ pair
            // and any other number picks the sms_icon_ pair, so roaming with "0" shows
            // ic_sms_in_roaming and ic_sms_out_roaming.
            int iconStyle = Integer.parseInt(LocalPrefs.getIconStyle());
            if (roaming) {
                if (iconStyle == 0) {
                    views.setImageViewResource(com.tm.R.id.SMSWidgetMOSymbol, com.tm.R.drawable.ic_sms_in_roaming);
                    views.setImageViewResource(com.tm.R.id.SMSWidgetMTSymbol, com.tm.R.drawable.ic_sms_out_roaming);
                } else {
                    views.setImageViewResource(com.tm.R.id.SMSWidgetMOSymbol, com.tm.R.drawable.sms_icon_mt_25_roaming);
                    views.setImageViewResource(com.tm.R.id.SMSWidgetMTSymbol, com.tm.R.drawable.sms_icon_mo_25_roaming);
                }
            } else {
                if (iconStyle == 0) {
                    views.setImageViewResource(com.tm.R.id.SMSWidgetMOSymbol, com.tm.R.drawable.ic_sms_in);
                    views.setImageViewResource(com.tm.R.id.SMSWidgetMTSymbol, com.tm.R.drawable.ic_sms_out);
                } else {
                    views.setImageViewResource(com.tm.R.id.SMSWidgetMOSymbol, com.tm.R.drawable.sms_icon_mt_25);
                    views.setImageViewResource(com.tm.R.id.SMSWidgetMTSymbol, com.tm.R.drawable.sms_icon_mo_25);
                }
            }
        }
        return views;
    }

    private void pushUpdate(Context context) {
        AppWidgetManager awm = AppWidgetManager.getInstance(context);
        RemoteViews views = buildViews(context, null);
        // Addressing the provider by ComponentName updates all of its placed instances at once.
        awm.updateAppWidget(new ComponentName(context, getClass()), views);
        updated = true;
    }


    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        String str = new StringBuilder().append(getClass().getSimpleName()).append(".onDeleted").toString();
        super.onDeleted(context, appWidgetIds);
        // Clearing the flag lets the next onUpdate record a fresh first-added time.
        LocalPrefs.setSmsWidgetAdded(false);
    }

    @Override
    public void onDisabled(Context context) {
        updated = false;
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        pushUpdate(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only this action rebuilds the views with counts; every other action is left to the
        // superclass.
        if ("com.tm.intent.sms.update".equals(intent
                .getAction())) {
            AppWidgetManager.getInstance(context)
                    .updateAppWidget(new ComponentName(context, getClass()), buildViews(context, intent));
        }
        // This call still runs for the custom action, and for the standard widget actions it
        // dispatches to onUpdate, onEnabled and the other callbacks.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        if (!updated) {
            pushUpdate(context);
        }
        Monitor.getInstance().updateWidgetData();
        context.sendBroadcast(new Intent("com.tm.widget.SrvUpdate"));
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Beyond the refresh the data widget requests, this also asks Monitor for SMS data, after
        // the framework's own update handling.
        Monitor.getInstance().updateSmsData();
        // The timestamp is written only on the first update after the flag is cleared, so repeated
        // updates keep the original time.
        if (!LocalPrefs.wasSmsWidgetAdded()) {
            LocalPrefs.setSmsWidgetAdded(true);
            LocalPrefs.setSmsWidgetAddedTime(System.currentTimeMillis());
        }
    }

}
