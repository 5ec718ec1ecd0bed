package com.tm.stats;

/**
 * Byte counters read from /proc/net/dev on devices whose TrafficStats counters are not usable.
 * Totals are mobile plus Wi-Fi; other interfaces are not counted. Filled by Evaluation.refresh.
 */
public class LegacyStats {
   long mobileRxBytes;
   long mobileTxBytes;
   long wifiRxBytes;
   long wifiTxBytes;

   void reset() {
      mobileRxBytes = 0;
      mobileTxBytes = 0;
      wifiRxBytes = 0;
      wifiTxBytes = 0;
   }

   void addMobileBytes(long rx, long tx) {
      mobileRxBytes += rx;
      mobileTxBytes += tx;
   }

   void addWifiBytes(long rx, long tx) {
      wifiRxBytes += rx;
      wifiTxBytes += tx;
   }

   public long getTotalRxBytes() {
      return mobileRxBytes + wifiRxBytes;
   }

   public long getTotalTxBytes() {
      return mobileTxBytes + wifiTxBytes;
   }

   public long getMobileRxBytes() {
      return mobileRxBytes;
   }

   public long getMobileTxBytes() {
      return mobileTxBytes;
   }
}
