/*
 * One traffic interval: start and end times, received and sent bytes, packet and session counts,
 * and foreground, background and roaming flags packed into a state from 0 to 7. The full
 * constructor decodes a state into the flags and getState encodes them back. Records can be
 * copied, compared by bytes for TrafficRecordComparator, scaled down with the pre-scale values
 * kept as raw counts, and merged with a following record. Calendar helpers place the record's
 * start within a billing cycle that begins on a given day of the month.
 */
package com.tm.traffic2;

import java.util.Calendar;
import java.util.GregorianCalendar;

import com.tm.system.SystemInfo;

public class TrafficRecord {
   boolean complete = false;
   long timestamp;
   long endTime;
   long rxBytes;
   long lastTime;
   long txBytes;
   long cycleStart;
   long rawRxBytes;
   long rawTxBytes;
   boolean active;
   long packets;
   int sessions;
   boolean flagged;


   public boolean foreground;
   public boolean background;
   boolean roaming;

   private TrafficRecord() {
      // Intentionally blank
   }

   /**
    * States follow a bit pattern: 4 sets roaming, 2 sets foreground and 1 clears background, so 6
    * means foreground, background and roaming. Any value outside 0 to 7 sets all three flags, and
    * getState then returns 6. Raw counts start at zero and the record is active and complete.
    */
   public TrafficRecord(long timestamp,
                        long endTime,
                        long rxbytes,
                        long lastTime,
                        long txbytes,
                        long cycleStart,
                        int state,
                        long packets,
                        int sessions,
                        boolean flagged) {
      this.timestamp = timestamp;
      this.endTime = endTime;
      this.rxBytes = rxbytes;
      this.lastTime = lastTime;
      this.txBytes = txbytes;
      this.cycleStart = cycleStart;
      this.rawRxBytes = 0;
      this.rawTxBytes = 0;
      this.active = true;
      this.packets = packets;
      this.sessions = sessions;
      this.flagged = flagged;
      switch (state) {
         case 0:
            foreground = false;
            background = true;
            roaming = false;
            break;
         case 1:
            foreground = false;
            background = false;
            roaming = false;
            break;
         case 2:
            foreground = true;
            background = true;
            roaming = false;
            break;
         case 3:
            foreground = true;
            background = false;
            roaming = false;
            break;
         case 4:
            foreground = false;
            background = true;
            roaming = true;
            break;
         case 5:
            foreground = false;
            background = false;
            roaming = true;
            break;
         case 6:
            foreground = true;
            background = true;
            roaming = true;
            break;
         case 7:
            foreground = true;
            background = false;
            roaming = true;
            break;
         default:
            foreground = true;
            background = true;
            roaming = true;
      }
      complete = true;
   }

   /**
    * Empty record with zero bytes, start and end both at timestamp, inactive and not roaming;
    * complete stays false.
    */
   public TrafficRecord(long timestamp, long lastTime, long cycleStart, boolean foreground, boolean background) {
      this.endTime = timestamp;
      this.timestamp = timestamp;
      this.txBytes = 0;
      this.rxBytes = 0;
      this.lastTime = lastTime;
      this.cycleStart = cycleStart;
      this.foreground = foreground;
      this.roaming = false;
      this.background = background;
      this.active = false;
      this.packets = 0;
      this.sessions = 0;
      this.flagged = false;
   }

   /**
    * Field-by-field copy through the blank private constructor; a field not listed here would stay
    * at its default in the copy.
    */
   public TrafficRecord copy() {
      TrafficRecord result = new TrafficRecord();
      result.rxBytes = rxBytes;
      result.txBytes = txBytes;
      result.background = background;
      result.foreground = foreground;
      result.roaming = roaming;
      result.active = active;
      result.flagged = flagged;
      result.rawRxBytes = rawRxBytes;
      result.timestamp = timestamp;
      result.endTime = endTime;
      result.lastTime = lastTime;
      result.cycleStart = cycleStart;
      result.sessions = sessions;
      result.rawTxBytes = rawTxBytes;
      result.packets = packets;
      result.complete = complete;
      return result;
   }


   /**
    * Each of the eight flag combinations maps to one state, so decoding a state from 0 to 7 and
    * encoding it again gives back the same value.
    */
   public int getState() {
      int state = 0;
      if (foreground && background && !roaming) {
         state = 2;
      } else if (foreground && !background && !roaming) {
         state = 3;
      } else if (!foreground && background && !roaming) {
         state = 0;
      } else if (!foreground && !background && !roaming) {
         state = 1;
      } else if (foreground && background && roaming) {
         state = 6;
      } else if (foreground && !background && roaming) {
         state = 7;
      } else if (!foreground && background && roaming) {
         state = 4;
      } else if (!foreground && !background && roaming) {
         state = 5;
      }
      return state;
   }

   /**
    * Compares clamped totals, so negative counts act as zero; returns 1, 0 or -1, which sorts
    * ascending.
    */
   int compareTotal(TrafficRecord record) {
      long total1 = getRxBytes() + getTxBytes();
      long total2 = record.getRxBytes() + record.getTxBytes();
      if (total1 > total2) {
         return 1;
      } else if (total1 == total2) {
         return 0;
      } else {
         return -1;
      }
   }

   int compareRx(TrafficRecord record) {
      long rx1 = getRxBytes();
      long rx2 = record.getRxBytes();
      if (rx1 > rx2) {
         return 1;
      } else if (rx1 == rx2) {
         return 0;
      } else {
         return -1;
      }
   }

   int compareTx(TrafficRecord record) {
      long tx1 = getTxBytes();
      long tx2 = record.getTxBytes();
      if (tx1 > tx2) {
         return 1;
      } else if (tx1 == tx2) {
         return 0;
      } else {
         return -1;
      }
   }

   /**
    * Negative stored counts read as zero.
    */
   long getRxBytes() {
      return rxBytes > 0 ? rxBytes : 0;
   }

   long getTxBytes() {
      return txBytes > 0 ? txBytes : 0;
   }

   /**
    * The part removed by scaling, reported only for roaming records that were scaled. Example:
    * 1000 bytes scaled by ratio 4 leaves 250, so the delta is 750.
    */
   long getRxDelta() {
      return roaming && rawRxBytes > 0 ? rawRxBytes - rxBytes : 0;
   }

   long getTxDelta() {
      return roaming && rawTxBytes > 0 ? rawTxBytes - txBytes : 0;
   }

   /**
    * Checks the stored values directly; a count of zero or below means no traffic on that side.
    */
   boolean hasTraffic() {
      return txBytes > 0 || rxBytes > 0;
   }

   GregorianCalendar fillCalendar(GregorianCalendar calendar) {
      calendar.setTimeInMillis(timestamp);
      return calendar;

   }

   /**
    * Moves the date back one month when its day falls before cycleDay, so the month field names
    * the month the cycle began. Example: cycleDay 15 and a start on 10 March give 10 February.
    */
   GregorianCalendar fillCalendarCycle(int cycleDay, GregorianCalendar calendar) {
      calendar.setTimeInMillis(timestamp);
      if (calendar.get(Calendar.DAY_OF_MONTH) < cycleDay) {
         // Last cycle
         calendar.add(Calendar.MONTH, -1);
      }
      return calendar;
   }

   /**
    * Applies the same shift to now and to the record's start, then compares month and year; both
    * calendars passed in are overwritten. Example: with cycleDay 15 and now on 20 April, a start
    * on 16 April gives true and one on 14 April maps to March, giving false.
    */
   boolean sameCycle(int cycleDay, Calendar calendar, Calendar calendar2) {
      calendar.setTimeInMillis(SystemInfo.getCurrentTimestamp());
      calendar2.setTimeInMillis(timestamp);
      if (calendar.get(Calendar.DAY_OF_MONTH) < cycleDay) {
         // Last cycle
         calendar.add(Calendar.MONTH, -1);
      }
      if (calendar2.get(Calendar.DAY_OF_MONTH) < cycleDay) {
         // Last cycle
         calendar2.add(Calendar.MONTH, -1);
      }

      return calendar2.get(Calendar.MONTH) == calendar.get(Calendar.MONTH) &&
            calendar2.get(Calendar.YEAR) == calendar.get(Calendar.YEAR);
   }

   public long getRawRxBytes() {
      return rawRxBytes;
   }

   public long getRawTxBytes() {
      return rawTxBytes;
   }

   public boolean isActive() {
      return roaming;
   }

   public void setRoaming(boolean roaming) {
      this.roaming = roaming;
   }

   /**
    * Only ratios above 1 shrink the count. rawRxBytes keeps the value before division, and the
    * quotient is truncated to a long: 1000 bytes with ratio 3 become 333.
    */
   public void scaleRx(double ratio) {
      if (ratio > 1) {
         rawRxBytes = rxBytes;
         rxBytes /= ratio;
      }
   }

   public void scaleTx(double ratio) {
      // An infinite ratio zeroes the sent count after saving it as raw; other ratios above 1
      // divide as in scaleRx.
      if (ratio == Double.POSITIVE_INFINITY) {
         rawTxBytes = txBytes;
         txBytes = 0;
      } else if (ratio > 1) {
         rawTxBytes = txBytes;
         txBytes /= ratio;
      }
   }

   public boolean isBackground() {
      return background;
   }

   /**
    * Roaming is not compared.
    */
   public boolean hasSameFlags(TrafficRecord tobj) {
      return background == tobj.background && foreground == tobj.foreground;
   }

   /**
    * Extends this record to the given one's end time and adds bytes, raw bytes and packets.
    * lastTime, cycleStart and flagged take the given record's values, while the start time and
    * flags stay.
    */
   public void merge(TrafficRecord record) {
      long previousEnd = endTime;
      endTime = record.endTime;
      rxBytes += record.rxBytes;
      txBytes += record.txBytes;
      rawRxBytes += record.rawRxBytes;
      rawTxBytes += record.rawTxBytes;
      lastTime = record.lastTime;
      cycleStart = record.cycleStart;
      packets += record.packets;
      flagged = record.flagged;
      // A record starting where this one ends continues its last session.
      if (previousEnd == record.timestamp && record.sessions > 0) {
         sessions += record.sessions - 1;
      } else if (previousEnd != record.timestamp) {
         sessions += record.sessions;
      }
   }
}
