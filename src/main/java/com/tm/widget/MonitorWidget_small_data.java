/*
 * Drives a small home-screen widget that shows two traffic figures and a mobile-network icon.
 * buildViews makes the RemoteViews: taps on two areas open UsageActivity. When it is given a
 * broadcast intent, it fills the texts from that intent's extras and picks the icon from the
 * roaming flag and the icon-style preference. onEnabled, and onUpdate while nothing is pushed yet,
 * install a layout with only the tap targets. onUpdate also asks Monitor to refresh and broadcasts
 * SrvUpdate. Each com.tm.intent.MonitorUpdate broadcast that reaches onReceive redraws every
 * instance of this provider. LocalPrefs records whether, and when, the widget was first added.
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

public class MonitorWidget_small_data extends AppWidgetProvider {
    /**
     * pushUpdate sets this and onDisabled clears it; while it is true, onUpdate skips the push
     * with only tap targets.
     */
    private boolean updated;

    private static RemoteViews buildViews(Context context, Intent intent) {
        new ActivityLauncher();
        RemoteViews views = new RemoteViews(context.getPackageName(), ActivityLauncher.getLayoutId(1));
        // Request code 0 with FLAG_UPDATE_CURRENT makes every rebuild reuse one matching
        // PendingIntent instead of creating another.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, UsageActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(com.tm.R.id.data_traffic, pendingIntent);
        views.setOnClickPendingIntent(com.tm.R.id.TrafficDataClickableArea, pendingIntent);
        // With a null intent only the tap targets are set, and because updateAppWidget replaces
        // the whole view set, the texts and icon show the layout's defaults.
        if (intent != null) {
            views.setTextViewText(com.tm.R.id.TrafficWidgetTxtRxTxW, intent.getStringExtra("RxTxW"));
            views.setTextViewText(com.tm.R.id.TrafficWidgetTxtRxTxM, intent.getStringExtra("RxTxM"));

            boolean roaming = intent.getBooleanExtra("roaming", false);
            // The preference is stored as a numeric string, and a non-numeric value makes parseInt
            // throw. Style 0 selects the ic_ drawables and any other number selects the
            // mobile_icon ones: roaming with "0" shows ic_tower_roaming, and roaming with "1"
            // shows mobile_icon_roaming.
            int iconStyle = Integer.parseInt(LocalPrefs.getIconStyle());
            if (roaming) {
                if (iconStyle == 0) {
                    views.setImageViewResource(com.tm.R.id.TrafficWidgetMobileSymbol, com.tm.R.drawable.ic_tower_roaming);
                } else {
                    views.setImageViewResource(com.tm.R.id.TrafficWidgetMobileSymbol, com.tm.R.drawable.mobile_icon_roaming);
                }
            } else {
                if (iconStyle == 0) {
                    views.setImageViewResource(com.tm.R.id.TrafficWidgetMobileSymbol, com.tm.R.drawable.ic_tower);
                } else {
                    views.setImageViewResource(com.tm.R.id.TrafficWidgetMobileSymbol, com.tm.R.drawable.mobile_icon);
                }
            }
        }
        return views;
    }

    private void pushUpdate(Context context) {
        AppWidgetManager awm = AppWidgetManager.getInstance(context);
        RemoteViews views = buildViews(context, null);
        // Updating by ComponentName applies the same views to every placed instance of this
        // provider, not only to the given ids.
        awm.updateAppWidget(new ComponentName(context, getClass()), views);
        updated = true;
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        String str = new StringBuilder().append(getClass().getSimpleName()).append(".onDeleted").toString();
        super.onDeleted(context, appWidgetIds);
        // The flag is cleared on every deletion, so the next onUpdate stores a new first-added
        // time.
        LocalPrefs.setDataWidgetAdded(false);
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
        // Any other action goes only to the superclass; this branch is the only place where the
        // figures and icon are written.
        if ("com.tm.intent.MonitorUpdate".equals(intent.getAction())) {
            AppWidgetManager.getInstance(context)
                    .updateAppWidget(new ComponentName(context, getClass()), buildViews(context, intent));
        }
        // This runs after the custom check, so the standard widget broadcasts still reach
        // onUpdate, onEnabled, onDisabled and onDeleted.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        if (!updated) {
            pushUpdate(context);
        }
        // Nothing new is drawn here; this call and the SrvUpdate broadcast only request a refresh
        // from the monitoring side.
        Monitor.getInstance().updateWidgetData();
        context.sendBroadcast(new Intent("com.tm.widget.SrvUpdate"));
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // The flag makes the timestamp a one-time record: later updates leave the stored
        // first-added time unchanged until onDeleted clears it.
        if (!LocalPrefs.wasDataWidgetAdded()) {
            LocalPrefs.setDataWidgetAdded(true);
            LocalPrefs.setDataWidgetAddedTime(System.currentTimeMillis());
        }
    }
}
