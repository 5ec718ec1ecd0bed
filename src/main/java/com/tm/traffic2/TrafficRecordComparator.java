/*
 * Orders TrafficRecord objects ascending by total, received or sent bytes, with the criterion
 * chosen at construction. It implements the raw Comparator type and casts, so comparing other
 * objects throws ClassCastException.
 */
package com.tm.traffic2;

import java.util.Comparator;

public class TrafficRecordComparator implements Comparator {
   private int sort_type = 0;

   @Override
   public int compare(Object record1, Object record2) {
      return compareRecords((TrafficRecord) record1, (TrafficRecord) record2);
   }

   public TrafficRecordComparator() {
      sort_type = 0;
   }

   public TrafficRecordComparator(int st) {
      sort_type = st;
   }

   // 0 sorts by total, 1 by received, 2 by sent bytes.
   public int compareRecords(TrafficRecord e1, TrafficRecord e2) {
      // Any other sort type leaves output 0, so all records compare equal.
      int output = 0;
      if (sort_type == 0) {
         output = e1.compareTotal(e2);
      } else if (sort_type == 1) {
         output = e1.compareRx(e2);
      } else if (sort_type == 2) {
         output = e1.compareTx(e2);
      }
      return output;
   }
}
