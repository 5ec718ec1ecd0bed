/*
 * Drives a small home-screen widget that shows incoming and outgoing call durations, each next to
 * a symbol. buildViews makes the RemoteViews with two tap targets that open UsageActivity. It
 * fills the durations and icons only when it gets a com.tm.intent.call.update intent while Monitor
 * reports voice monitoring as enabled. While monitoring is off, it shows "---" instead. onEnabled,
 * and onUpdate while nothing is pushed yet, install a layout built with no intent. onUpdate then
 * asks Monitor to refresh the general and voice data and broadcasts SrvUpdate. onReceive redraws
 * every instance of this provider on the call update action. LocalPrefs tracks whether, and when,
 * this widget was first added.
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

public class MonitorWidget_small_voice extends AppWidgetProvider {
    /**
     * pushUpdate sets this and onDisabled clears it; while it is true, onUpdate skips the push
     * built with no intent.
     */
    private boolean updated;

    private static RemoteViews buildViews(Context context, Intent intent) {
        new ActivityLauncher();
        RemoteViews views = new RemoteViews(context.getPackageName(), ActivityLauncher.getLayoutId(2));
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one matching PendingIntent across all
        // rebuilds.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, UsageActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(com.tm.R.id.data_traffic, pendingIntent);
        views.setOnClickPendingIntent(com.tm.R.id.TrafficDataClickableArea, pendingIntent);
        // This is read on every build, including the push built with no intent, so the "---" state
        // follows the current setting each time views are made.
        boolean bCallsActive = Monitor.getInstance().isVoiceEnabled();
        // There are three outcomes. With voice on and an intent, the durations and icons are
        // filled. With voice off, both fields show "---" whatever the intent. With voice on and a
        // null intent, only the tap targets are set.
        if (intent != null && bCallsActive) {
            // The durations are string extras shown exactly as received; no formatting happens
            // here.
            views.setTextViewText(com.tm.R.id.VoiceWidgetMT, intent.getStringExtra("call_dur_in"));
            views.setTextViewText(com.tm.R.id.VoiceWidgetMO, intent.getStringExtra("call_dur_out"));

            boolean roaming = intent.getBooleanExtra("roaming", false);
            // A non-numeric preference makes parseInt throw. Style 0 selects the ic_ call
            // drawables and any other number the phone_icon_ ones, so roaming with "0" shows
            // ic_incoming_call_roaming and ic_outgoing_call_roaming.
            int iconStyle = Integer.parseInt(LocalPrefs.getIconStyle());
            if (roaming) {
                if (iconStyle == 0) {
                    views.setImageViewResource(com.tm.R.id.VoiceWidgetMOSymbol, com.tm.R.drawable.ic_incoming_call_roaming);
                    views.setImageViewResource(com.tm.R.id.VoiceWidgetMTSymbol, com.tm.R.drawable.ic_outgoing_call_roaming);
                } else {
                    views.setImageViewResource(com.tm.R.id.VoiceWidgetMOSymbol, com.tm.R.drawable.phone_icon_mt_25_roaming);
                    views.setImageViewResource(com.tm.R.id.VoiceWidgetMTSymbol, com.tm.R.drawable.phone_icon_mo_25_roaming);
                }
            } else {
                if (iconStyle == 0) {
                    views.setImageViewResource(com.tm.R.id.VoiceWidgetMOSymbol, com.tm.R.drawable.ic_incoming_call);
                    views.setImageViewResource(com.tm.R.id.VoiceWidgetMTSymbol, com.tm.R.drawable.ic_outgoing_call);
                } else {
                    views.setImageViewResource(com.tm.R.id.VoiceWidgetMOSymbol, com.tm.R.drawable.phone_icon_mt_25);
                    views.setImageViewResource(com.tm.R.id.VoiceWidgetMTSymbol, com.tm.R.drawable.phone_icon_mo_25);
                }
            }
        } else if (!bCallsActive) {
            views.setTextViewText(com.tm.R.id.VoiceWidgetMT, "---");
            views.setTextViewText(com.tm.R.id.VoiceWidgetMO, "---");
        }
        return views;
    }

    private void pushUpdate(Context context) {
        AppWidgetManager awm = AppWidgetManager.getInstance(context);
        RemoteViews views = buildViews(context, null);
        // Addressing the provider by ComponentName sends these views to every placed instance of
        // it.
        awm.updateAppWidget(new ComponentName(context, getClass()), views);
        updated = true;
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        String str = new StringBuilder().append(getClass().getSimpleName()).append(".onDeleted").toString();
        super.onDeleted(context, appWidgetIds);
        // The flag is cleared on each deletion, so a later onUpdate records a new first-added
        // time.
        LocalPrefs.setVoiceWidgetAdded(false);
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
        // Only this action rebuilds with durations; the superclass handles every other action.
        if ("com.tm.intent.call.update".equals(intent.getAction())) {
            AppWidgetManager.getInstance(context)
                    .updateAppWidget(new ComponentName(context, getClass()), buildViews(context, intent));
        }
        // This call still runs after the custom check, so standard widget broadcasts reach this
        // class's callbacks.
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
        // Beyond the shared refresh request, this also asks Monitor for voice data, after the
        // framework's update handling.
        Monitor.getInstance().updateVoiceData();
        // The time is stored only when the flag is unset, so it stays the time of the first update
        // after placement or deletion.
        if (!LocalPrefs.wasVoiceWidgetAdded()) {
            LocalPrefs.setVoiceWidgetAdded(true);
            LocalPrefs.setVoiceWidgetAddedTime(System.currentTimeMillis());
        }
    }

}
