/*
 * Turns usage-counter callbacks into explicit broadcasts for home-screen widgets. One shared
 * instance keeps three lists of widget provider classes, for data, voice and SMS, filled by the
 * register methods. As a ResultListener it receives data, call and SMS counter changes. It uses
 * the limit id and the current roaming state to decide whether to forward each change, then sends
 * one intent per registered class with the counters as extras. sendAllUpdates sends the same
 * actions with no extras, and a class reached by neither path must be registered before the
 * callback runs.
 */
package com.tm.widget;

import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.tm.monitoring.ResultListener;
import com.tm.monitoring.MonitoringManager;
import com.tm.monitoring.calls.billing.CallAggregator;
import com.tm.monitoring.calls.billing.CallTotals;
import com.tm.monitoring.data.DailyUsageProvider;
import com.tm.monitoring.data.UsageCounters;
import com.tm.traffic2.TrafficCounters;
import com.tm.traffic2.TrafficRequestFactory;
import com.tm.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WidgetUpdateBroadcaster implements ResultListener {
   private static WidgetUpdateBroadcaster instance;
   private final String tag = "TM." + this.getClass().getSimpleName();
   /**
    * Limit id -1 marks the default limit. The call and SMS handlers compare against the same value
    * written as a literal.
    */
   private final int noLimitId = -1;
   /**
    * The Context from the first getInstance call, used to address and send every broadcast.
    */
   private Context context;
   /**
    * Lists accept duplicates, so a class registered twice receives each broadcast twice. The
    * constructor's capacities only size the backing arrays.
    */
   private List<Class<? extends AppWidgetProvider>> dataWidgetClasses;
   private List<Class<? extends AppWidgetProvider>> voiceWidgetClasses;
   private List<Class<? extends AppWidgetProvider>> smsWidgetClasses;

   private WidgetUpdateBroadcaster(Context context) {
      this.dataWidgetClasses = new ArrayList(3);
      this.voiceWidgetClasses = new ArrayList(1);
      this.smsWidgetClasses = new ArrayList(1);
      this.context = context;
   }

   /**
    * Created lazily on first use. Later calls ignore their Context argument and return the
    * existing instance.
    */
   public static WidgetUpdateBroadcaster getInstance(Context context) {
      if(instance == null) {
         instance = new WidgetUpdateBroadcaster(context);
      }

      return instance;
   }

   public void registerDataWidget(Class<? extends AppWidgetProvider> clazz) {
      this.dataWidgetClasses.add(clazz);
   }

   public void registerVoiceWidget(Class<? extends AppWidgetProvider> clazz) {
      this.voiceWidgetClasses.add(clazz);
   }

   public void registerSmsWidget(Class<? extends AppWidgetProvider> clazz) {
      this.smsWidgetClasses.add(clazz);
   }

   // Counters are only broadcast when the limit id matches the roaming state:
   // a custom limit outside roaming, or the default limit (-1) while roaming.
   @Override
   public void onDataCounterChanged(long customLimitId, TrafficRequestFactory.TrafficHistoryEntry trafficHistory) {
      Logger.debug(this.tag, "on data counter changed, limitId::" + customLimitId);
      // Roaming is read once so that the counter choice and the roaming extra always agree.
      boolean isRoaming = this.isRoaming();
      TrafficCounters trafficCounters = null;
      if(customLimitId != (long)this.noLimitId && !isRoaming) {
         trafficCounters = trafficHistory.getNonRoaming();
      } else if(customLimitId == (long)this.noLimitId && isRoaming) {
         trafficCounters = trafficHistory.getRoaming();
      }

      // For example, limit id 5 while roaming matches neither branch, so the counters stay null
      // and no data widget is notified.
      if(trafficCounters != null) {
         // Receivers look these values up by the exact key strings, so renaming a key here needs
         // the same change in each data widget.
         Intent dataUpdate = new Intent();
         dataUpdate.setAction("com.tm.intent.action.DATAUPDATE");
         dataUpdate.putExtra("com.tm.extra.roaming", isRoaming);
         dataUpdate.putExtra("com.tm.extra.RxTxW", trafficCounters.getTx());
         dataUpdate.putExtra("com.tm.extra.RxW", trafficCounters.txForeground);
         dataUpdate.putExtra("com.tm.extra.TxW", trafficCounters.txBackground);
         dataUpdate.putExtra("com.tm.extra.RxTxM", trafficCounters.getRx());
         dataUpdate.putExtra("com.tm.extra.RxM", trafficCounters.rxForeground);
         dataUpdate.putExtra("com.tm.extra.TxM", trafficCounters.rxBackground);
         Iterator dataIterator = this.dataWidgetClasses.iterator();

         while(dataIterator.hasNext()) {
            Class clazz = (Class)dataIterator.next();
            // One Intent is reused: setClass retargets it to each provider in turn, making every
            // send an explicit broadcast to that class only.
            dataUpdate.setClass(this.context, clazz);
            this.context.sendBroadcast(dataUpdate);
         }
      }

   }

   @Override
   public void onCallCounterChanged(long customLimitId, CallAggregator.CallRecord callAggregator) {
      Logger.debug(this.tag, "on call counter changed, limitId::" + customLimitId);
      boolean isRoaming = this.isRoaming();
      CallTotals callIn = null;
      CallTotals callOut = null;
      // Either matching case fetches both incoming and outgoing totals. The roaming flag below
      // then picks the roaming or non-roaming part of each.
      if(customLimitId != (long)-1 && !isRoaming) {
         callIn = callAggregator.getIncoming();
         callOut = callAggregator.getOutgoing();
      } else if(customLimitId == (long)-1 && isRoaming) {
         callIn = callAggregator.getIncoming();
         callOut = callAggregator.getOutgoing();
      }

      if(callIn != null && callOut != null) {
         Intent voiceUpdate = new Intent();
         voiceUpdate.setAction("com.tm.intent.action.VOICEUPDATE");
         voiceUpdate.putExtra("com.tm.extra.roaming", isRoaming);
         // MonitorWidgetVoice reads these durations with getLongExtra and divides them by 60 to
         // show minutes.
         voiceUpdate.putExtra("com.tm.extra.call_dur_in", isRoaming?callIn.getRoaming():callIn.getNonRoaming());
         voiceUpdate.putExtra("com.tm.extra.call_dur_out", isRoaming?callOut.getRoaming():callOut.getNonRoaming());
         Iterator voiceIterator = this.voiceWidgetClasses.iterator();

         while(voiceIterator.hasNext()) {
            Class clazz = (Class)voiceIterator.next();
            voiceUpdate.setClass(this.context, clazz);
            this.context.sendBroadcast(voiceUpdate);
         }
      }

   }

   @Override
   public void onSmsCounterChanged(long customLimitId, DailyUsageProvider.DayUsage smsAggregator) {
      Logger.debug(this.tag, "on sms counter changed, limitId::" + customLimitId);
      boolean isRoaming = this.isRoaming();
      UsageCounters smsOut = null;
      UsageCounters smsIn = null;
      // The same limit-id and roaming rule as the other handlers applies. When neither case holds,
      // both counters stay null and no SMS broadcast is sent.
      if(customLimitId != (long)-1 && !isRoaming) {
         smsIn = smsAggregator.getReceived();
         smsOut = smsAggregator.getSent();
      } else if(customLimitId == (long)-1 && isRoaming) {
         smsIn = smsAggregator.getReceived();
         smsOut = smsAggregator.getSent();
      }

      if(smsOut != null && smsIn != null) {
         Intent smsUpdate = new Intent();
         smsUpdate.setAction("com.tm.intent.action.SMSUPDATE");
         smsUpdate.putExtra("com.tm.extra.roaming", isRoaming);
         // Counts come from the roaming or non-roaming side, chosen by the same flag that is sent
         // as the roaming extra.
         smsUpdate.putExtra("com.tm.extra.sms_count_in", isRoaming?smsIn.getRoaming():smsIn.getNonRoaming());
         smsUpdate.putExtra("com.tm.extra.sms_count_out", isRoaming?smsOut.getRoaming():smsOut.getNonRoaming());
         Iterator smsIterator = this.smsWidgetClasses.iterator();

         while(smsIterator.hasNext()) {
            Class clazz = (Class)smsIterator.next();
            smsUpdate.setClass(this.context, clazz);
            this.context.sendBroadcast(smsUpdate);
         }
      }

   }

   /**
    * Sends each action with no extras, so receivers fall back to their defaults.
    * MonitorWidgetVoice, for instance, then shows 0 minutes with non-roaming icons.
    */
   public void sendAllUpdates() {
      Intent dataUpdate = new Intent();
      dataUpdate.setAction("com.tm.intent.action.DATAUPDATE");
      if(this.dataWidgetClasses != null && !this.dataWidgetClasses.isEmpty()) {
         Iterator dataIterator = this.dataWidgetClasses.iterator();

         while(dataIterator.hasNext()) {
            Class clazz = (Class)dataIterator.next();
            dataUpdate.setClass(this.context, clazz);
            this.context.sendBroadcast(dataUpdate);
         }
      }

      Intent voiceUpdate = new Intent();
      voiceUpdate.setAction("com.tm.intent.action.VOICEUPDATE");
      if(this.voiceWidgetClasses != null && !this.voiceWidgetClasses.isEmpty()) {
         Iterator voiceIterator = this.voiceWidgetClasses.iterator();

         while(voiceIterator.hasNext()) {
            Class clazz = (Class)voiceIterator.next();
            voiceUpdate.setClass(this.context, clazz);
            this.context.sendBroadcast(voiceUpdate);
         }
      }

      Intent smsUpdate = new Intent();
      smsUpdate.setAction("com.tm.intent.action.SMSUPDATE");
      if(this.smsWidgetClasses != null && !this.smsWidgetClasses.isEmpty()) {
         Iterator smsIterator = this.smsWidgetClasses.iterator();

         while(smsIterator.hasNext()) {
            Class clazz = (Class)smsIterator.next();
            smsUpdate.setClass(this.context, clazz);
            this.context.sendBroadcast(smsUpdate);
         }
      }

   }

   /**
    * Returns false when MonitoringManager has no instance yet. Counters are then treated as
    * non-roaming, so only a custom limit id gets through.
    */
   private boolean isRoaming() {
      MonitoringManager mm = MonitoringManager.getInstance();
      return mm != null?mm.isRoaming():false;
   }
}
