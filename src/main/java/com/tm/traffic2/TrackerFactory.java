/*
 * Picks the traffic source wrapped in a Dataset: on API 23 and later a new
 * MarshmallowTrafficTracker, ignoring the given tracker, and below that the given UsageTracker.
 */
package com.tm.traffic2;

import android.os.Build;

import com.tm.wifi.Dataset;

public class TrackerFactory {

   public static Dataset create(UsageTracker usageTracker) {
      Dataset toNotify;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         MarshmallowTrafficTracker marshmallowTracker = new MarshmallowTrafficTracker();
         toNotify = Dataset.of(marshmallowTracker);
      } else {
         toNotify = Dataset.of(usageTracker);
      }
      return toNotify;
   }
}
