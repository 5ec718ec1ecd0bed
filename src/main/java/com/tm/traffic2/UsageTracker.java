/*
 * Contract for a traffic tracker that is started and stopped, enabled, given a DataStore listener,
 * limited to chosen UIDs, asked for totals of a calendar period and written out as JSON.
 */
package com.tm.traffic2;

import com.tm.util.DataStore;
import com.tm.util.DbSerializable;

import java.util.ArrayList;
import java.util.Calendar;

public interface UsageTracker extends TrafficTotals, DbSerializable {
   TrafficCounters getTotalsFor(Calendar cal);

   void start();

   void setFlag(int flag, boolean value);

   void appendJson(StringBuilder sb);

   void enableUids(ArrayList<Integer> uids, long time, boolean state);

   void setEnabled(boolean val);

   void stop();

   void setListener(DataStore listener);
}
