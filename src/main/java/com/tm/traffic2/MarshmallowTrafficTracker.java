/*
 * Reports device-wide traffic from DataUsageReader history and refreshes on every getRx and getTx
 * call. Each refresh queries only the span since the previous refresh, so the values cover that
 * interval, not a running total. The constructor's refresh only records the start time, and a null
 * query result keeps the previous sample.
 */
package com.tm.traffic2;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.tm.system.SystemInfo;

@RequiresApi(api = Build.VERSION_CODES.M)
public class MarshmallowTrafficTracker implements TrafficTotals {
   private long lastTimestamp = -1;
   private DataUsageReader.UsageSample snapshot;
   private DataUsageReader history;

   MarshmallowTrafficTracker() {
      snapshot = DataUsageReader.UsageSample.empty();
      history = new DataUsageReader();
      refresh();
   }

   @TargetApi(value = Build.VERSION_CODES.M)
   @Override
   public long getRx() {
      refresh();
      return snapshot.getRxBytes();
   }

   @Override
   @RequiresApi(api = Build.VERSION_CODES.M)
   public long getTx() {
      refresh();
      return snapshot.getTxBytes();
   }

   private void refresh() {
      long now = SystemInfo.getCurrentTimestamp();
      if (lastTimestamp >= 0) {
         DataUsageReader.UsageSample usage = history.getDataUsage(lastTimestamp, now);
         if (usage != null) {
            snapshot = usage;
         }
      }
      lastTimestamp = now;
   }
}
