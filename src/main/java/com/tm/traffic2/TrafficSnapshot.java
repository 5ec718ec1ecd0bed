/*
 * Plain mutable holder for four byte counters, received and sent, each split foreground and
 * background.
 */
package com.tm.traffic2;

public class TrafficSnapshot {
   public long rxForeground;
   public long rxBackground;
   public long txForeground;
   public long txBackground;
}
