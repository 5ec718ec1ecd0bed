/*
 * Renders a home-screen widget that shows outgoing and incoming call minutes. A scheduled update
 * rebuilds it with no intent, so only the click target and theme are set. VOICEUPDATE broadcasts
 * carry call durations and a roaming flag, which buildRemoteViews turns into text and icons. Both
 * paths push one RemoteViews to every placed instance through updateWidget.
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

public class MonitorWidgetVoice extends AppWidgetProvider {
   @Override
   public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
      super.onUpdate(context, appWidgetManager, appWidgetIds);
      DataSyncer.startNetPerform();

      // Any exception from the engine is only reported, so the widget is still redrawn afterwards.
      // The redraw passes a null intent, leaving the counter text and icons as the layout defines
      // them.
      try {
         CoreMediator.getEngine().triggerWidgetUpdate();
      } catch (Exception e) {
         CoreMediator.reportException(e);
      }

      updateWidget(context, (Intent)null);
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      // super.onReceive dispatches the standard widget actions, so an update request still reaches
      // onUpdate. Only the voice update action is rebuilt here from its extras.
      super.onReceive(context, intent);
      String action = intent.getAction();
      if(action.equals("com.tm.intent.action.VOICEUPDATE")) {
         updateWidget(context, intent);
      }

   }

   private void updateWidget(Context ctx, Intent intent) {
      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
      RemoteViews remotwViews = buildRemoteViews(ctx, intent);
      // Addressing the provider by ComponentName updates every instance of this widget at once,
      // rather than only the ids given to onUpdate.
      ComponentName name = new ComponentName(ctx, this.getClass());
      appWidgetManager.updateAppWidget(name, remotwViews);
   }

   private static RemoteViews buildRemoteViews(Context ctx, Intent intent) {
      RemoteViews remotwViews = new RemoteViews(ctx.getPackageName(), R.layout.widget_voice);
      Intent settingsIntent = new Intent(ctx, UsageActivity.class);
      // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for the activity across
      // rebuilds and replaces its extras.
      PendingIntent openMainMenuPendingIntent = PendingIntent.getActivity(ctx, 0, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      remotwViews.setOnClickPendingIntent(R.id.LayoutVoiceTraffic, openMainMenuPendingIntent);
      // Missing extras default to 0 and false, so an intent without them shows 0 minutes with the
      // non-roaming icons. Integer division drops the remainder, so 125 seconds shows as 2.
      if(intent != null) {
         // call durations arrive in seconds and are shown in minutes
         String callOutText = intent.getLongExtra("com.tm.extra.call_dur_out", 0L) / 60L + " " + ctx.getString(R.string.usage_minutes_duration_abbreviation);
         String callInText = intent.getLongExtra("com.tm.extra.call_dur_in", 0L) / 60L + " " + ctx.getString(R.string.usage_minutes_duration_abbreviation);
         remotwViews.setTextViewText(R.id.VoiceWidgetMO, callOutText);
         remotwViews.setTextViewText(R.id.VoiceWidgetMT, callInText);
         if(intent.getBooleanExtra("com.tm.extra.roaming", false)) {
            remotwViews.setImageViewResource(R.id.VoiceWidgetMOSymbol, R.drawable.ic_widget_voice_up_r);
            remotwViews.setImageViewResource(R.id.VoiceWidgetMTSymbol, R.drawable.ic_widget_voice_down_r);
         } else {
            remotwViews.setImageViewResource(R.id.VoiceWidgetMOSymbol, R.drawable.ic_widget_voice_up);
            remotwViews.setImageViewResource(R.id.VoiceWidgetMTSymbol, R.drawable.ic_widget_voice_down);
         }
      }

      applyThemeColors(ctx, remotwViews);
      return remotwViews;
   }

   private static void applyThemeColors(Context ctx, RemoteViews remotwViews) {
      // setInt calls the view method named by the ThemeResources constant with the given resource
      // or color. The tint therefore applies to whichever arrow icons were chosen above.
      remotwViews.setInt(R.id.widget_body_voice, ThemeResources.SET_BACKGROUND_RESOURCE, ThemeResources.widgetBodySmallBackground());
      remotwViews.setTextColor(R.id.header_text_widget_voice, ThemeResources.widgetHeaderTextColor(ctx));
      remotwViews.setInt(R.id.header_body_widget_voice, ThemeResources.SET_BACKGROUND_RESOURCE, ThemeResources.widgetHeaderSmallBackground());
      remotwViews.setTextColor(R.id.VoiceWidgetMT, ThemeResources.widgetBodyTextColor(ctx));
      remotwViews.setTextColor(R.id.VoiceWidgetMO, ThemeResources.widgetBodyTextColor(ctx));
      remotwViews.setInt(R.id.VoiceWidgetMOSymbol, ThemeResources.SET_COLOR_FILTER, ThemeResources.widgetTintColor(ctx));
      remotwViews.setInt(R.id.VoiceWidgetMTSymbol, ThemeResources.SET_COLOR_FILTER, ThemeResources.widgetTintColor(ctx));
   }
}
