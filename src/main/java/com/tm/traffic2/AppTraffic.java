/*
 * Accumulates one UID's byte counts together with that UID's display info. It keeps four counters:
 * received and sent, each split by a foreground flag. Counters grow from TrafficRecord instances
 * through addRecord or from raw values through the single-counter add methods. They can be copied,
 * added or subtracted between instances to form differences, and clampNegatives then resets any
 * counter a subtraction drove below zero. AppUsageTracker.mergeTraffic fills the foreground pair
 * from one sample list and the background pair from another.
 */
package com.tm.traffic2;

import android.graphics.drawable.Drawable;

public class AppTraffic {
   private long rxForeground = 0;
   private long txForeground = 0;
   private long rxBackground = 0;
   private long txBackground = 0;
   private final int uid;
   private final boolean system;
   /**
    * Null when AppDisplayInfo.forUid returned null; the name, package and icon getters then return
    * null.
    */
   private final AppDisplayInfo info;
   private boolean hidden;

   public AppTraffic(int uid, boolean system, AppDisplayInfo info, boolean hidden) {
      this.uid = uid;
      this.system = system;
      this.info = info;
      this.hidden = hidden;
   }

   public int getUid() {
      return uid;
   }

   public boolean isSystem() {
      return system;
   }

   public AppDisplayInfo getInfo() {
      return info;
   }

   public String getName() {
      return info != null ? info.getName() : null;
   }

   public String getAppName() {
      return getName();
   }

   public String getPackageName() {
      return info != null ? info.getPackageName() : null;
   }

   public Drawable getIcon() {
      return info != null ? info.getIcon() : null;
   }

   /**
    * Only the record's foreground flag picks the side, so a record whose state sets both flags
    * counts as foreground. The clamped getters mean a negative stored count adds nothing.
    */
   public void addRecord(TrafficRecord trafficRecord) {
      if (trafficRecord.foreground) {
         rxForeground += trafficRecord.getRxBytes();
         txForeground += trafficRecord.getTxBytes();
      } else {
         rxBackground += trafficRecord.getRxBytes();
         txBackground += trafficRecord.getTxBytes();
      }
   }

   /**
    * Copies only the four counters; this instance keeps its own uid, system flag, info and hidden
    * flag.
    */
   public void copyFrom(AppTraffic appData) {
      rxForeground = appData.rxForeground;
      txForeground = appData.txForeground;
      rxBackground = appData.rxBackground;
      txBackground = appData.txBackground;
   }

   public void add(AppTraffic appData) {
      rxForeground += appData.rxForeground;
      txForeground += appData.txForeground;
      rxBackground += appData.rxBackground;
      txBackground += appData.txBackground;
   }

   /**
    * No clamping happens here: subtracting 150 from 100 leaves -50 until clampNegatives sets it to
    * 0.
    */
   public void subtract(AppTraffic appData) {
      rxForeground -= appData.rxForeground;
      txForeground -= appData.txForeground;
      rxBackground -= appData.rxBackground;
      txBackground -= appData.txBackground;
   }

   public void addCounters(TrafficTrace map) {
      rxForeground += map.rxForeground;
      txForeground += map.rxBackground;
      rxBackground += map.txForeground;
      txBackground += map.txBackground;
   }

   public void addRxForeground(long val) {
      rxForeground += val;
   }

   public void addTxForeground(long val) {
      txForeground += val;
   }

   public void addRxBackground(long val) {
      rxBackground += val;
   }

   public void addTxBackground(long val) {
      txBackground += val;
   }

   /**
    * Each counter is checked on its own, so a negative received count is zeroed while a positive
    * sent count stays as is.
    */
   public void clampNegatives() {
      if (rxForeground < 0) {
         rxForeground = 0;
      }
      if (txForeground < 0) {
         txForeground = 0;
      }
      if (rxBackground < 0) {
         rxBackground = 0;
      }
      if (txBackground < 0) {
         txBackground = 0;
      }
   }

   public long getRxForeground() {
      return rxForeground;
   }

   public long getTxForeground() {
      return txForeground;
   }

   public long getRxBackground() {
      return rxBackground;
   }

   public long getTxBackground() {
      return txBackground;
   }

   /**
    * The Apps screen shows the foreground counters as mobile and the background ones as Wi-Fi
    * traffic.
    */
   public long getMobileRx() {
      return rxForeground;
   }

   public long getMobileTx() {
      return txForeground;
   }

   public long getWifiRx() {
      return rxBackground;
   }

   public long getWifiTx() {
      return txBackground;
   }

   public long getBackgroundTotal() {
      // Example: 300 bytes received and 200 sent in the background give 500.
      return rxBackground + txBackground;
   }

   public long getForegroundTotal() {
      return rxForeground + txForeground;
   }
}
