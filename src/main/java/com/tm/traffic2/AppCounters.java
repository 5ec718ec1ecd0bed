package com.tm.traffic2;

/**
 * Bytes of one uid counted since its trace was last saved, mobile and in total. TrafficTrace2
 * keeps them in the prefs as "uid|mTx|mRx|tTx|tRx#".
 */
public class AppCounters {
   public long mobileTxBytes;
   public long mobileRxBytes;
   public long totalTxBytes;
   public long totalRxBytes;
}
