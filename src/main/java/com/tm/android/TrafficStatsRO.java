package com.tm.android;

import android.net.TrafficStats;

import com.tm.util.ToolsTraffic;

public class TrafficStatsRO implements ITrafficStats {

  /**
   * Get the total number of bytes received through mobile connections.
   */
  @Override
   public long getMobileRxBytes() {
    // TrafficStats returns UNSUPPORTED (-1) where the device cannot report these counters.
    return TrafficStats.getMobileRxBytes();
  }

  /**
   * Get the total number of bytes sent through mobile connections.
   */
  @Override
  public long getMobileTxBytes() {
    return TrafficStats.getMobileTxBytes();
  }

  /**
   * Get the total number of bytes received by an application.
   */
  @Override
   public long getUidRxBytes(int uid) {
	  // Per-UID counts pass the current wall-clock time to ToolsTraffic, unlike the mobile totals.
	  return ToolsTraffic.getUidRxBytes(uid, System.currentTimeMillis());
  }

  /**
   * Get the total number of bytes sent by an application.
   */
  @Override
  public long getUidTxBytes(int uid) {
		return ToolsTraffic.getUidTxBytes(uid, System.currentTimeMillis());  
  }
  
 
}
