/*
 * Cloneable holder of four protected byte counters that subclasses fill through add and test with
 * hasData. clone makes a shallow copy through Object.clone, and if that fails it logs the error
 * and returns null. toString prints the counters as integer sizes in two slash-separated pairs.
 */
package com.tm.traffic2;

import com.tm.util.DataSizeFormatter;
import com.tm.util.Logger;

public class TrafficTrace implements Cloneable {
   protected long rxForeground;
   protected long rxBackground;
   protected long txForeground;
   protected long txBackground;

   @Override
   public Object clone() {
      Object out = null;
      try {
         out = super.clone();
      } catch (CloneNotSupportedException e) {
         Logger.logError("RO.DataTrace", getClass().getSimpleName() + ".clone() failed: " + e.getMessage());
      }
      return out;
   }

   public TrafficTrace() {
      rxForeground = 0;
      rxBackground = 0;
      txForeground = 0;
      txBackground = 0;
   }

   public TrafficTrace(long rxFG, long rxBG, long txFG, long txBG) {
      rxForeground = rxFG;
      rxBackground = rxBG;
      txForeground = txFG;
      txBackground = txBG;
   }

   /**
    * True when any counter is non-zero, negative values included.
    */
   protected boolean hasData() {
      return rxForeground != 0 || rxBackground != 0 || txForeground != 0 || txBackground != 0;
   }

   protected void add(long rx, long tx, boolean foreground) {
      if (foreground) {
         rxForeground += rx;
         rxBackground += tx;
      } else {
         txForeground += rx;
         txBackground += tx;
      }
   }

   @Override
   public String toString() {
      // The two sent-side fields print first, then the two received-side fields.
      return DataSizeFormatter.formatSize(txForeground, DataSizeFormatter.FormatStyle.INTEGER) + "/" +
            DataSizeFormatter.formatSize(txBackground, DataSizeFormatter.FormatStyle.INTEGER) + "  " +
            DataSizeFormatter.formatSize(rxForeground, DataSizeFormatter.FormatStyle.INTEGER) + "/" +
            DataSizeFormatter.formatSize(rxBackground, DataSizeFormatter.FormatStyle.INTEGER);
   }
}
