/*
 * Minimal source of received and sent byte counts, extended by UsageTracker and implemented by
 * MarshmallowTrafficTracker.
 */
package com.tm.traffic2;

public interface TrafficTotals {
   long getRx();
   long getTx();
}
