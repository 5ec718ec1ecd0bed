package com.tm.traffic2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;

import com.tm.util.DataCodec;
import com.tm.util.DataStore;
import com.tm.util.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Traffic trace of one uid: the records since the trace was last saved, and daily totals. Uid 1
 * receives byte deltas, all other uids running counters from which the deltas are taken.
 *
 * A record's foreground flag marks mobile traffic, its background flag the state passed in as
 * background (stored as the record type) and its roaming flag a record that is final (checked
 * against the total, or restored).
 */
public class TrafficRule {
   private static final String TAG = "RO.DataTrace";

   /**
    * Reasons to start a new record, combined with OR; 0 keeps the current record.
    */
   static final int FLAG_NEW_BLOCK_NONE = 0;
   static final int FLAG_NEW_BLOCK_ACCESS_TECH = 1;
   static final int FLAG_NEW_BLOCK_CLEANSING_PERIOD = 2;
   static final int FLAG_NEW_BLOCK_HOURLY_PERIOD = 4;
   static final int FLAG_NEW_BLOCK_TIME_MISMATCH = 8;
   static final int FLAG_NEW_BLOCK_DROP_LATEST_INTERVAL = 16;
   static final int FLAG_NEW_BLOCK_BACKGROUND = 32;

   /**
    * Report slots; the values are part of the report format.
    */
   private static final int IDX_WIFI_BG = 0;
   private static final int IDX_WIFI_NO_BG = 1;
   private static final int IDX_MOBILE_BG = 2;
   private static final int IDX_MOBILE_NO_BG = 3;
   private static final int IDX_DROPPED_OFFSET = 4;
   private static final int IDX_TRANSFERS_OFFSET = 4;
   private static final int IDX_LAST = 8;
   private static final int IDX_LAST_USAGE = 8;

   /**
    * Period type of the daily totals in TraceAggregations.
    */
   private static final int TIME_PERIOD_TYPE_DAY = 1;
   private static final int TIME_PERIOD_TYPE_DAY_SPLIT = 0;

   private static final long BLOCK_PERIOD = 5 * 60 * 1000L;
   private static final long MAX_USAGE_STEP = 300000L;
   private static final long MSEC_PER_DAY = 24 * 60 * 60 * 1000L;
   private static final int DAYS_TO_KEEP = 62;

   /**
    * true for internal traces that are not listed.
    */
   public boolean enabled;
   public boolean dirty;
   public boolean isMobile;
   public boolean isWlan;
   public boolean hasSystem;
   public boolean onlySystem;

   private int uid;
   private String packageName;
   private String appName;
   private final List<TrafficRecord> records;
   /**
    * Daily totals keyed by getKeyDay.
    */
   private final Hashtable<Integer, TrafficTrace> days;

   public TrafficRule() {
      records = new ArrayList<>(10);
      days = new Hashtable<>(8);
      packageName = "";
      appName = "";
   }

   public TrafficRule(int uid) {
      this();
      this.uid = uid;
   }

   public TrafficRule(int uid, String name) {
      this(uid);
      this.packageName = name;
      this.appName = name;
   }

   /**
    * Copies records and daily totals, so changes to the copy do not reach other.
    */
   public TrafficRule(TrafficRule other) {
      records = new ArrayList<>(other.records.size());
      for (TrafficRecord record : other.records) {
         records.add(record.copy());
      }
      days = new Hashtable<>(other.days.size());
      for (Enumeration<Integer> keys = other.days.keys(); keys.hasMoreElements(); ) {
         Integer key = keys.nextElement();
         days.put(key, (TrafficTrace) other.days.get(key).clone());
      }
      uid = other.uid;
      packageName = other.packageName;
      appName = other.appName;
      enabled = other.enabled;
      dirty = other.dirty;
      isMobile = other.isMobile;
      isWlan = other.isWlan;
      hasSystem = other.hasSystem;
      onlySystem = other.onlySystem;
   }

   public int getUid() {
      return uid;
   }

   public void setUid(int uid) {
      this.uid = uid;
   }

   public String getName() {
      return appName;
   }

   public void setNames(String packageName, String appName) {
      this.packageName = packageName;
      this.appName = appName;
   }

   /**
    * 1 for the total traffic trace, 2 for internal traces that are not listed, 0 otherwise.
    */
   public int getType() {
      if (uid == 1) {
         return 1;
      }
      return enabled ? 2 : 0;
   }

   /**
    * Looks up package and application name of the uid. Placeholders stay when the lookup fails.
    */
   public void attachContext(Context context) {
      try {
         PackageManager manager = context.getPackageManager();
         packageName = "Package name unknown";
         appName = "[UID=" + uid + "] Application name unknown";
         String[] packages = manager.getPackagesForUid(uid);
         if (packages != null) {
            packageName = packages[0];
            ApplicationInfo info = manager.getApplicationInfo(packages[0], PackageManager.GET_META_DATA);
            if (info != null) {
               CharSequence label = manager.getApplicationLabel(info);
               if (label != null) {
                  appName = label.toString();
               }
            }
         }
      } catch (Exception e) {
         Logger.warn(TAG, "attachContext: " + e.toString());
      }
   }

   private AppDisplayInfo getDisplayInfo(Context context) {
      // Internal traces keep their own names.
      if (uid < 9) {
         return new AppDisplayInfo(appName);
      }
      AppDisplayInfo info = null;
      try {
         info = AppDisplayInfo.forUid(context, uid);
      } catch (Exception e) {
         Logger.warn(TAG, "getDisplayInfo: " + e.toString());
      }
      if (info == null || "unknown".equals(info.getName())) {
         // Removed apps are known only by the stored names.
         info = new AppDisplayInfo(appName, null, packageName);
      }
      return info;
   }

   /**
    * Internal traces other than 5 and 7 always count; all others only with traffic.
    */
   public boolean isTracked() {
      if (uid >= 9 || uid == 5 || uid == 7) {
         for (TrafficRecord record : records) {
            if (record.hasTraffic()) {
               return true;
            }
         }
         for (TrafficTrace day : days.values()) {
            if (day.hasData()) {
               return true;
            }
         }
         return false;
      }
      return true;
   }

   public TrafficRecord getRecord() {
      return records.size() > 0 ? records.get(records.size() - 1) : null;
   }

   public List<TrafficRecord> getRecords() {
      return records;
   }

   /**
    * Appends a record holding traffic not counted yet (restored after a restart); its bytes go
    * into the daily totals too.
    */
   public void addRecord(TrafficRecord record) {
      records.add(record);
      addToDay(record.timestamp, record.getRxBytes(), record.getTxBytes(), record.foreground);
   }

   /**
    * Drops the records once they are saved; the daily totals already hold their bytes. An empty
    * record continues the counters of the last one, so the next sample still gives a delta.
    */
   public void clearRecords() {
      TrafficRecord last = getRecord();
      records.clear();
      if (last != null) {
         records.add(new TrafficRecord(last.endTime, last.lastTime, last.cycleStart, last.foreground, last.background));
      }
   }

   /**
    * Bytes of the records since the last clearRecords.
    */
   public AppCounters getSnapshot() {
      AppCounters counters = new AppCounters();
      for (TrafficRecord record : records) {
         if (record.foreground) {
            counters.mobileRxBytes += record.getRxBytes();
            counters.mobileTxBytes += record.getTxBytes();
         }
         counters.totalRxBytes += record.getRxBytes();
         counters.totalTxBytes += record.getTxBytes();
      }
      return counters;
   }

   /**
    * Adds one sample to the current record or starts a new one, and returns the status with the
    * reasons added here. For uid 1 rx and tx are deltas; for other uids running counters, and the
    * delta is taken from the counters of the current record. Only uid 1 decides itself when to
    * start a new record; the others follow the status passed in.
    */
   public int addTraffic(long stamp, boolean mobile, long rx, long tx, boolean background, int status, String logId) {
      int currentIdx = records.size() - 1;
      try {
         if (currentIdx < 0) {
            // The first record only takes the counters as its start.
            records.add(new TrafficRecord(stamp, rx, tx, mobile, background));
         } else {
            TrafficRecord current = records.get(currentIdx);
            long deltaRx = rx - current.lastTime;
            long deltaTx = tx - current.cycleStart;
            if (uid == 1) {
               deltaRx = rx;
               deltaTx = tx;
               rx = 0;
               tx = 0;
            }

            if (deltaRx < 0 || deltaTx < 0) {
               deltaRx = 0;
               deltaTx = 0;
            }

            if (uid == 1) {
               if (mobile != current.foreground) {
                  status |= FLAG_NEW_BLOCK_ACCESS_TECH;
               }
               if (background != current.background) {
                  status |= FLAG_NEW_BLOCK_BACKGROUND;
               }
               // Whole hours since the epoch
               int hours = (int) (current.endTime / 3600000);
               int newHours = (int) (stamp / 3600000);
               if (newHours != hours) {
                  status |= FLAG_NEW_BLOCK_HOURLY_PERIOD;
               } else if (stamp - current.timestamp > BLOCK_PERIOD) {
                  status |= FLAG_NEW_BLOCK_CLEANSING_PERIOD;
               } else if (stamp - current.timestamp < 0) {
                  status |= FLAG_NEW_BLOCK_TIME_MISMATCH;
               }
               if (current.isActive()) {
                  status |= FLAG_NEW_BLOCK_DROP_LATEST_INTERVAL;
               }
            }

            if (status != FLAG_NEW_BLOCK_NONE) {
               if (!current.isActive()) {
                  if ((deltaRx <= 0 && deltaTx <= 0) || (status & FLAG_NEW_BLOCK_DROP_LATEST_INTERVAL) != 0) {
                     // Nothing to take over: the record ends where the next one starts
                     if (uid == 1) {
                        current.endTime = stamp;
                     }
                  } else {
                     consume(current, stamp, deltaRx, deltaTx, rx, tx);
                  }
               }
               TrafficRecord next = new TrafficRecord(stamp, rx, tx, mobile, background);
               // A record without traffic is replaced, except for uid 1, whose records have no
               // gaps.
               if (!current.hasTraffic() && uid != 1) {
                  records.set(currentIdx, next);
               } else {
                  records.add(next);
               }
            } else if (current.isActive()) {
               // A final record is never extended.
               TrafficRecord next = new TrafficRecord(stamp, rx, tx, mobile, background);
               if (uid == 1 || current.hasTraffic()) {
                  records.add(next);
               } else {
                  records.set(currentIdx, next);
               }
            } else {
               // A record without traffic restarts at its last end
               if (!current.hasTraffic() && uid != 1) {
                  current.timestamp = current.endTime;
               }
               if (deltaRx <= 0 && deltaTx <= 0) {
                  current.flagged = false;
                  current.endTime = stamp;
                  current.lastTime = rx;
                  current.cycleStart = tx;
               } else {
                  consume(current, stamp, deltaRx, deltaTx, rx, tx);
               }
            }
         }
      } catch (Exception e) {
         Logger.warn(TAG, "addTraffic " + (logId != null ? logId : "") + ": currentIdx=" + currentIdx + ", records=" + records.size() + ", uid=" + uid + ": " + e.toString());
      }
      return status;
   }

   /**
    * Adds bytes to the record and the daily totals. The usage time grows by the gap since the
    * record's end, at most five minutes; the transfer count only when the previous sample had no
    * traffic.
    */
   private void consume(TrafficRecord current, long stamp, long deltaRx, long deltaTx, long rx, long tx) {
      long deltaTime = stamp - current.endTime;
      current.packets += deltaTime < MAX_USAGE_STEP ? deltaTime : MAX_USAGE_STEP;
      current.endTime = stamp;
      current.rxBytes += deltaRx;
      current.txBytes += deltaTx;
      current.lastTime = rx;
      current.cycleStart = tx;
      if (!current.flagged) {
         current.sessions += 1;
      }
      current.flagged = true;
      addToDay(stamp, deltaRx, deltaTx, current.foreground);
   }

   private void addToDay(long stamp, long rx, long tx, boolean mobile) {
      Calendar cal = new GregorianCalendar();
      cal.setTimeInMillis(stamp);
      int key = getKeyDay(cal);
      TrafficTrace day = days.get(key);
      if (day == null) {
         day = new TrafficTrace();
         days.put(key, day);
      }
      day.add(rx, tx, mobile);
   }

   /**
    * Totals of one day: rxForeground and rxBackground hold mobile received and sent bytes,
    * txForeground and txBackground Wi-Fi received and sent bytes.
    */
   public TrafficCounters getTotalsFor(Calendar day) {
      TrafficCounters counters = new TrafficCounters();
      TrafficTrace block = days.get(getKeyDay(day));
      if (block != null) {
         counters.rxForeground = block.rxForeground;
         counters.rxBackground = block.rxBackground;
         counters.txForeground = block.txForeground;
         counters.txBackground = block.txBackground;
      }
      return counters;
   }

   /**
    * Traffic of the days from the day of start to the day of end, both included.
    */
   public AppTraffic getTraffic(long start, long end, Context context) {
      AppTraffic traffic = new AppTraffic(uid, enabled, getDisplayInfo(context), false);
      Calendar cal = new GregorianCalendar();
      cal.setTimeInMillis(start);
      int first = getKeyDay(cal);
      cal.setTimeInMillis(end);
      int last = getKeyDay(cal);
      for (Enumeration<Integer> keys = days.keys(); keys.hasMoreElements(); ) {
         Integer key = keys.nextElement();
         if (key >= first && key <= last) {
            traffic.addCounters(days.get(key));
         }
      }
      return traffic;
   }

   /**
    * Traffic of the current billing cycle, which starts on day cycleDay of the month.
    */
   public AppTraffic buildTraffic(int cycleDay, Context context) {
      Calendar cal = new GregorianCalendar();
      long now = cal.getTimeInMillis();
      if (cal.get(Calendar.DAY_OF_MONTH) < cycleDay) {
         cal.add(Calendar.MONTH, -1);
      }
      cal.set(Calendar.DAY_OF_MONTH, Math.min(cycleDay, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
      return getTraffic(cal.getTimeInMillis(), now, context);
   }

   public AppTraffic buildDayTraffic(Context context) {
      long now = new GregorianCalendar().getTimeInMillis();
      return getTraffic(now, now, context);
   }

   /**
    * Day key = (year - 1900) * 10000 + zero-based month * 100 + day of month, e.g. 15 March 2024
    * gives 1240215. Keys sort by date.
    */
   private static int getKeyDay(Calendar cal) {
      int year = cal.get(Calendar.YEAR);
      year = year < 1900 ? 0 : year - 1900;
      return year * 10000 + cal.get(Calendar.MONTH) * 100 + cal.get(Calendar.DATE);
   }

   /**
    * Removes daily totals older than DAYS_TO_KEEP days.
    */
   private void clearOldDays() {
      Calendar cal = new GregorianCalendar();
      cal.setTimeInMillis(cal.getTimeInMillis() - DAYS_TO_KEEP * MSEC_PER_DAY);
      int threshold = getKeyDay(cal);
      for (Enumeration<Integer> keys = days.keys(); keys.hasMoreElements(); ) {
         Integer key = keys.nextElement();
         if (key <= threshold) {
            days.remove(key);
         }
      }
   }

   /**
    * Writes the per-uid part of the "AppData" report and removes the records it reports: final
    * records and records from before today, grouped by day and hour. A day is written as
    * day{yyyyMMdd}rxtx{...}uc{...}; each hour as two hex digits of the hour and of the slot count,
    * then per slot its index, the width flags and the values. Nothing is written without such
    * records.
    */
   public void appendJson(StringBuilder sb, int granularity, PackageManager pm) {
      long startNanos = System.nanoTime();
      SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
      GregorianCalendar now = new GregorianCalendar();
      GregorianCalendar tmp = new GregorianCalendar();
      // Local midnight at the start of today
      long threshold = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE)).getTimeInMillis();

      boolean traceStarted = false;
      int countBefore = records.size();
      TrafficRecord last = getRecord();

      long[] usage = new long[IDX_LAST_USAGE];
      long[] rxBytes = new long[IDX_LAST];
      long[] txBytes = new long[IDX_LAST];
      byte[] flags = new byte[IDX_LAST];
      byte[] usageFlags = new byte[IDX_LAST_USAGE];
      Formatter[] formatters = new Formatter[IDX_LAST];
      Formatter[] usageFormatters = new Formatter[IDX_LAST_USAGE];
      StringBuilder usageMessage = new StringBuilder();

      try {
         // Each pass reports one day and removes its records
         for (int iteration = 1; iteration <= 100; iteration++) {
            GregorianCalendar dayStart = null;
            for (TrafficRecord record : records) {
               if (isReportable(record, threshold)) {
                  dayStart = record.fillCalendar(tmp);
                  break;
               }
            }
            if (dayStart == null) {
               break;
            }

            boolean dayStarted = false;
            dayStart = new GregorianCalendar(dayStart.get(Calendar.YEAR), dayStart.get(Calendar.MONTH), dayStart.get(Calendar.DATE));
            long dayEnd = dayStart.getTimeInMillis() + MSEC_PER_DAY;

            // Hours run from 23 down, each window up to the end of the day: later hours are
            // already removed, so each window holds one hour.
            for (int hour = 23; hour >= 0; hour--) {
               for (int i = 0; i < IDX_LAST; i++) {
                  rxBytes[i] = 0;
                  txBytes[i] = 0;
                  flags[i] = 0;
               }
               for (int i = 0; i < IDX_LAST_USAGE; i++) {
                  usage[i] = 0;
                  usageFlags[i] = 0;
               }

               dayStart.set(Calendar.HOUR_OF_DAY, hour);
               long hourStart = dayStart.getTimeInMillis();
               if (hourStart >= dayEnd) {
                  continue;
               }

               for (int i = records.size() - 1; i >= 0; i--) {
                  TrafficRecord record = records.get(i);
                  if (record.timestamp >= hourStart && record.timestamp < dayEnd && isReportable(record, threshold)) {
                     int slot;
                     if (record.foreground) {
                        slot = record.background ? IDX_MOBILE_BG : IDX_MOBILE_NO_BG;
                     } else {
                        slot = record.background ? IDX_WIFI_BG : IDX_WIFI_NO_BG;
                     }
                     rxBytes[slot] += record.getRxBytes();
                     txBytes[slot] += record.getTxBytes();
                     rxBytes[slot + IDX_DROPPED_OFFSET] += record.getRxDelta();
                     txBytes[slot + IDX_DROPPED_OFFSET] += record.getTxDelta();
                     usage[slot] += record.packets;
                     usage[slot + IDX_TRANSFERS_OFFSET] += record.sessions;
                     records.remove(i);
                  }
               }

               int used = 0;
               for (int i = 0; i < IDX_LAST; i++) {
                  if (rxBytes[i] != 0 || txBytes[i] != 0) {
                     formatters[i] = new Formatter();
                     flags[i] = DataCodec.formatVarLong(formatters[i], rxBytes[i], flags[i]);
                     flags[i] = DataCodec.formatVarLong(formatters[i], txBytes[i], flags[i]);
                     used++;
                  }
               }

               // Usage times in seconds; the other slots hold transfer counts
               for (int i = 0; i < IDX_TRANSFERS_OFFSET; i++) {
                  usage[i] /= 1000;
               }

               int usedUsage = 0;
               for (int i = 0; i < IDX_LAST_USAGE; i++) {
                  if (usage[i] != 0) {
                     usageFormatters[i] = new Formatter();
                     usageFlags[i] = DataCodec.formatVarLong(usageFormatters[i], usage[i], usageFlags[i]);
                     usedUsage++;
                  }
               }

               if (used > 0 || usedUsage > 0) {
                  if (!traceStarted) {
                     traceStarted = true;
                     sb.append("trace{name{").append(appName).append("}pck{").append(packageName).append("}uid{").append(uid).append("}");
                     if (uid > 9 && pm != null) {
                        String nameForUid = pm.getNameForUid(uid);
                        if (nameForUid == null) {
                           nameForUid = "null";
                        }
                        if (!nameForUid.equals(packageName)) {
                           sb.append("uidN{").append(nameForUid).append("}");
                        }
                     }
                  }

                  if (!dayStarted) {
                     dayStarted = true;
                     sb.append("day{").append(dayFormat.format(dayStart.getTime())).append("}rxtx{");
                     usageMessage.append("uc{");
                  }

                  if (used > 0) {
                     Formatter header = new Formatter(sb);
                     header.format("%02x", hour);
                     header.format("%02x", used);
                     for (int i = 0; i < IDX_LAST; i++) {
                        if (flags[i] != 0) {
                           header.format("%02x", (byte) i);
                           header.format("%01x", flags[i]);
                           header.flush();
                           sb.append(formatters[i].toString());
                           formatters[i].close();
                        }
                     }
                     header.flush();
                  }

                  if (usedUsage > 0) {
                     Formatter header = new Formatter(usageMessage);
                     header.format("%02x", hour);
                     header.format("%02x", usedUsage);
                     for (int i = 0; i < IDX_LAST_USAGE; i++) {
                        if (usageFlags[i] != 0) {
                           // Index in the upper bits, width flag in the lower two
                           header.format("%02x", (byte) ((i << 2) | usageFlags[i]));
                           header.flush();
                           usageMessage.append(usageFormatters[i].toString());
                           usageFormatters[i].close();
                        }
                     }
                     header.flush();
                  }
               }
            }

            if (dayStarted) {
               sb.append("}");
               usageMessage.append("}");
               sb.append(usageMessage);
               usageMessage = new StringBuilder();
            }
         }
      } catch (Exception e) {
         Logger.warn(TAG, "appendJson uid " + uid + ": " + e.toString());
      }

      clearOldDays();

      if (traceStarted) {
         sb.append("dl{").append((int) ((System.nanoTime() - startNanos) / 1000000)).append("}");
         sb.append("M{").append(countBefore).append("}");
         sb.append("N{").append(records.size()).append("}}");
      }

      // An empty record continues the counters of the last one, so the next sample still gives a delta.
      if (last != null && getRecord() != last) {
         records.add(new TrafficRecord(last.endTime, last.lastTime, last.cycleStart, last.foreground, last.background));
      }
   }

   private static boolean isReportable(TrafficRecord record, long threshold) {
      return record.isActive() || record.timestamp < threshold;
   }

   /**
    * Writes the trace row, its records (start counters as end counter minus count) and its daily
    * totals.
    */
   public void saveTo(DataStore db) {
      db.insertTrace(uid, packageName, appName, isMobile, isWlan, hasSystem, onlySystem);

      for (Enumeration<Integer> keys = days.keys(); keys.hasMoreElements(); ) {
         Integer key = keys.nextElement();
         TrafficTrace day = days.get(key);
         db.insertTraceAggregationStatement.bindLong(1, uid);
         db.insertTraceAggregationStatement.bindLong(2, TIME_PERIOD_TYPE_DAY);
         db.insertTraceAggregationStatement.bindLong(3, key);
         db.insertTraceAggregationStatement.bindLong(4, day.rxForeground);
         db.insertTraceAggregationStatement.bindLong(5, day.rxBackground);
         db.insertTraceAggregationStatement.bindLong(6, day.txForeground);
         db.insertTraceAggregationStatement.bindLong(7, day.txBackground);
         db.insertTraceAggregationStatement.executeInsert();
      }

      for (TrafficRecord record : records) {
         db.insertTraceEntryStatement.bindLong(1, uid);
         db.insertTraceEntryStatement.bindLong(2, record.timestamp);
         db.insertTraceEntryStatement.bindLong(3, record.endTime);
         db.insertTraceEntryStatement.bindLong(4, record.lastTime - record.rxBytes);
         db.insertTraceEntryStatement.bindLong(5, record.lastTime);
         db.insertTraceEntryStatement.bindLong(6, record.cycleStart - record.txBytes);
         db.insertTraceEntryStatement.bindLong(7, record.cycleStart);
         db.insertTraceEntryStatement.bindLong(8, record.getState());
         db.insertTraceEntryStatement.bindLong(9, record.packets);
         db.insertTraceEntryStatement.bindLong(10, record.sessions);
         db.insertTraceEntryStatement.bindString(11, Boolean.toString(record.flagged));
         db.insertTraceEntryStatement.executeInsert();
      }
   }

   /**
    * Loads trace row id (1-based) with its records and daily totals, and returns the stored uid
    * (-1 when the row is missing).
    */
   public int readFromDb(DataStore db, int id) {
      uid = db.loadTrace(this, id);
      String selection = "uid = ?";
      String[] selectionArgs = {Integer.toString(uid)};
      String[] columns = {"start", "stop", "startrxbytes", "stoprxbytes", "starttxbytes", "stoptxbytes", "type",
            "usagetime", "transfercounter", "lasttransfer"};
      Cursor cursor = null;
      try {
         cursor = db.query("TraceEntries", columns, selection, selectionArgs, null, null, null, null);
         if (cursor.moveToFirst()) {
            do {
               long startRx = cursor.getLong(2);
               long stopRx = cursor.getLong(3);
               long startTx = cursor.getLong(4);
               long stopTx = cursor.getLong(5);
               records.add(new TrafficRecord(cursor.getLong(0), cursor.getLong(1), stopRx - startRx, stopRx,
                     stopTx - startTx, stopTx, cursor.getInt(6), cursor.getLong(7), cursor.getInt(8),
                     Boolean.parseBoolean(cursor.getString(9))));
            } while (cursor.moveToNext());
         }
      } catch (Exception e) {
         Logger.warn(TAG, "readFromDb: entries of uid " + uid + ": " + e.toString());
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }

      String[] aggregationColumns = {"timeperiodtype", "timeperiodkey", "rxbytesmobile", "txbytesmobile", "rxbyteswifi", "txbyteswifi"};
      cursor = null;
      try {
         cursor = db.query("TraceAggregations", aggregationColumns, selection, selectionArgs, null, null, null, null);
         if (cursor.moveToFirst()) {
            do {
               // Only daily totals are kept (older rows split a day into types 0 and 1); rows of
               // other period types are skipped.
               int type = cursor.getInt(0);
               if (type == TIME_PERIOD_TYPE_DAY || type == TIME_PERIOD_TYPE_DAY_SPLIT) {
                  TrafficTrace day = new TrafficTrace(cursor.getLong(2), cursor.getLong(3), cursor.getLong(4), cursor.getLong(5));
                  TrafficTrace known = days.get(cursor.getInt(1));
                  if (known != null) {
                     known.rxForeground += day.rxForeground;
                     known.rxBackground += day.rxBackground;
                     known.txForeground += day.txForeground;
                     known.txBackground += day.txBackground;
                  } else {
                     days.put(cursor.getInt(1), day);
                  }
               }
            } while (cursor.moveToNext());
         }
      } catch (Exception e) {
         Logger.warn(TAG, "readFromDb: totals of uid " + uid + ": " + e.toString());
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }
      return uid;
   }
}
