/*
 * Mutable holder of received and sent byte counts, each split into foreground and background,
 * returned by getTotalsFor. copyFrom, add and subtract combine instances field by field, so the
 * difference between two snapshots is a copy followed by subtract. getRx and getTx add the two
 * halves of each direction.
 */
package com.tm.traffic2;

public class TrafficCounters {
   public long rxForeground;
   public long rxBackground;
   public long txForeground;
   public long txBackground;

   public TrafficCounters() {
      rxForeground = 0;
      rxBackground = 0;
      txForeground = 0;
      txBackground = 0;
   }

   public void copyFrom(TrafficCounters list) {
      rxForeground = list.rxForeground;
      rxBackground = list.rxBackground;
      txForeground = list.txForeground;
      txBackground = list.txBackground;
   }

   public void add(TrafficCounters list) {
      rxForeground += list.rxForeground;
      rxBackground += list.rxBackground;
      txForeground += list.txForeground;
      txBackground += list.txBackground;
   }

   /**
    * No clamping: a larger subtrahend leaves negative fields.
    */
   public void subtract(TrafficCounters list) {
      rxForeground -= list.rxForeground;
      rxBackground -= list.rxBackground;
      txForeground -= list.txForeground;
      txBackground -= list.txBackground;
   }

   public long getRx() {
      return rxForeground + rxBackground;
   }

   public long getTx() {
      return txForeground + txBackground;
   }
}
