/*
 * Accumulates how many milliseconds the phone spends in each of four service states (in service,
 * emergency only, out of service, power off), timing each interval with
 * SystemInfo.getStatsCounterD deltas between state callbacks. onServiceStateChanged credits the
 * elapsed time to the state being left, splitNewDay divides an interval that crosses midnight, and
 * archiveToday copies the running counters into a StateDurations filed in dailyStats by day of
 * year. The counters survive restarts through Prefs. A day snapshot reaches the database through
 * isReady, writeToDb and commit, and a successful write rotates the counters to zero. getReport
 * and appendReport first call refreshState to credit time still running before they read the
 * totals.
 */
package com.tm.history;

import android.os.Environment;
import android.support.annotation.NonNull;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.tm.storage.prefs.Prefs;
import com.tm.storage.prefs.PrefsEditor;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.TraceMonitor;
import com.tm.monitoring.feedback.IncidentManager;
import com.tm.platform.ServiceLocator;
import com.tm.platform.api.NetworkState;
import com.tm.system.SystemInfo;
import com.tm.util.DataCodec;
import com.tm.util.DataStore;
import com.tm.util.DbSerializable;
import com.tm.util.Logger;
import com.tm.util.DateHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class QosTracker implements DbSerializable {

  /**
   * Wall-clock time of the last accounted state change; splitNewDay compares its day of year with
   * now to detect a midnight crossing.
   */
  private final Calendar dayCalendar = new GregorianCalendar();
  /**
   * Time of the last counter reset, persisted as qos.last_db_store; its day of year is the key
   * under which archiveToday files the counters.
   */
  private final Calendar lastStoreCalendar = new GregorianCalendar();
  /**
   * Scratch calendar reused by several methods; its value only means something right after the
   * method that set it.
   */
  private final Calendar tempCalendar = new GregorianCalendar();
  /**
   * Archived per-day durations keyed by Calendar.DAY_OF_YEAR (1 to 366), so last year's late days
   * sit above this year's keys; pruneOldDays and getDayKeys handle that wrap.
   */
  private final TreeMap<Integer, StateDurations> dailyStats = new TreeMap<>();
  private final NetworkState networkState;
  /**
   * Milliseconds counted in STATE_OUT_OF_SERVICE.
   */
  private long guard;
  private long emergencyMs;
  private long stateStartMs;
  /**
   * Snapshot waiting for the database; non-null only from archiveToday until a successful write or
   * commit.
   */
  private StateDurations todayStats = null;
  /**
   * Day key passed to the database write; only isReady sets it, so isReady must run before
   * writeToDb.
   */
  private int lastDay = -1;

  /**
   * Wall time of the last Prefs write of the counters, used to limit storeCounters to one write a
   * minute.
   */
  private long lastUpdate = 0L;

  public QosTracker() {

    networkState = ServiceLocator.getSubscription();

    // Restore the running counters so totals survive a process restart; each defaults to 0.
    inServiceMs = Prefs.getLong("qos.inservice", 0L);
    emergencyMs = Prefs.getLong("qos.emergencyonly", 0L);
    guard = Prefs.getLong("qos.outofservice", 0L);
    powerOffMs = Prefs.getLong("qos.poweroff", 0L);

    stateStartMs = 0;

    // With no stored value the last reset counts as now, so the first state callback does not
    // archive a day.
    long dbLastStore = Prefs.getLong("qos.last_db_store", SystemInfo.getCurrentTimestamp());
    lastStoreCalendar.setTimeInMillis(dbLastStore);
    // -1 means no state is being timed; the next onServiceStateChanged only starts timing.
    lastState = -1;
    lastUpdate = SystemInfo.getCurrentTimestamp();
  }

  /**
   * Writes the four counters when more than 60000 ms have passed since the previous write (in
   * either direction, so a clock set back still writes), or when all four are zero, so a reset is
   * always persisted. Other calls are dropped, leaving Prefs up to a minute behind memory.
   */
  private void storeCounters(long currentTime, long inService, long emService, long outi, long powo) {
    try {
      if ((Math.abs(currentTime - lastUpdate) > 60000) || (inService == 0 && emService == 0 && outi == 0 && powo == 0)) {
        lastUpdate = currentTime;
        PrefsEditor edit = new PrefsEditor();
        edit.putLong("qos.inservice", inService);
        edit.putLong("qos.emergencyonly", emService);
        edit.putLong("qos.outofservice", outi);
        edit.putLong("qos.poweroff", powo);
        edit.apply();
      }
    } catch (Exception e) {
      CoreMediator.reportException(e);
    }
  }

  /**
   * Fills dailyStats from the database; a failure is only logged.
   */
  public void restoreFromDatabase(DataStore db) {

    try {
      db.loadQos(dailyStats);
    } catch (Exception e) {
      Logger.logException(getTag(), e, "restore from database: QOS.deserialize");
    }
  }

  /**
   * Returns the part of the counter delta since stateStartMs that belongs to the current day.
   * Within one day that is the whole delta. Across midnight the pre-midnight share is credited to
   * lastState, the counters are archived, and the remainder is returned for the caller to add.
   */
  private long splitNewDay(long stats) {

    long guardsecs;

    tempCalendar.setTimeInMillis(SystemInfo.getCurrentTimestamp());

    if (dayCalendar.get(Calendar.DAY_OF_YEAR) == tempCalendar.get(Calendar.DAY_OF_YEAR)) {
      return stats - stateStartMs;

    } else {

      // Milliseconds elapsed since local midnight today.
      long midnight = tempCalendar.get(Calendar.HOUR_OF_DAY) * 3600000;
      midnight += tempCalendar.get(Calendar.MINUTE) * 60000;
      midnight += tempCalendar.get(Calendar.SECOND) * 1000;

      // Wall time since the last accounted change; statediff measures the same interval on the
      // stats counter.
      long timediff = tempCalendar.getTimeInMillis() - dayCalendar.getTimeInMillis();
      long statediff = stats - stateStartMs;
      long wantedGuardDiff;

      // A negative wall interval, from a clock moved back, gives the whole delta to the new day.
      if (timediff < 0) {
        wantedGuardDiff = 0;
        guardsecs = statediff;
      } else {
        // Scale the delta by the share of wall time before midnight: last change at 23:00 and now
        // 01:00 give timediff 7200000 and midnight 3600000, so with statediff 7200000 the old day
        // gets 3600000 and the new day 3600000.
        wantedGuardDiff = statediff * (timediff - midnight) / timediff;
        guardsecs = statediff - wantedGuardDiff;
      }

      Logger.log(getTag(), "New day started");
      writeLog("New day started" + ";" + statediff + ";" + wantedGuardDiff + ";" + guardsecs + "\n");

      // Credit the pre-midnight part before archiving so the snapshot includes it.
      switch (lastState) {
        case ServiceState.STATE_EMERGENCY_ONLY:
          emergencyMs += wantedGuardDiff;
          break;
        case ServiceState.STATE_IN_SERVICE:
          inServiceMs += wantedGuardDiff;
          break;
        case ServiceState.STATE_OUT_OF_SERVICE:
          guard += wantedGuardDiff;
          break;
        case ServiceState.STATE_POWER_OFF:
          powerOffMs += wantedGuardDiff;
          break;
        default:
          break;
      }

      archiveToday();

      return guardsecs;
    }
  }

  /**
   * Rebases the qos_connect baselines used by getReport before the counters are zeroed: each
   * baseline becomes baseline minus counter. Example: baseline 5000 and counter 8000 store -3000;
   * once the reset counter reaches 2000, getReport yields (2000 - -3000) / 1000 = 5 s, which is
   * the 3 s not yet reported plus 2 s new.
   */
  private void flushConnectDeltas() {
    try {
      long connstart_inservice = Prefs.getLong("qos_connect.inservice", 0L);
      long connstart_emergency = Prefs.getLong("qos_connect.emergencyonly", 0L);
      long connstart_guard = Prefs.getLong("qos_connect.outofservice", 0L);
      long connstart_powerOff = Prefs.getLong("qos_connect.poweroff", 0L);

      long connstart_inservice_diff = -(inServiceMs - connstart_inservice);
      long connstart_emergency_diff = -(emergencyMs - connstart_emergency);
      long connstart_guard_diff = -(guard - connstart_guard);
      long connstart_powerOff_diff = -(powerOffMs - connstart_powerOff);

      PrefsEditor edit = new PrefsEditor();

      edit.putLong("qos_connect.inservice", connstart_inservice_diff);
      edit.putLong("qos_connect.emergencyonly", connstart_emergency_diff);
      edit.putLong("qos_connect.outofservice", connstart_guard_diff);
      edit.putLong("qos_connect.poweroff", connstart_powerOff_diff);

      edit.apply();
    } catch (Exception e) {
      CoreMediator.reportException(e);
    }
  }

  /**
   * Copies the counters, truncated to whole seconds, into todayStats, creating it when needed, and
   * files it under the day of the last reset, replacing any earlier entry for that day.
   * inServiceMs goes to firstServiceSec, emergencyMs to lastServiceSec and guard to noServiceSec.
   * The counters are not reset here; that waits for a database write.
   */
  private void archiveToday() {
    if (todayStats == null) {
      todayStats = new StateDurations();
    }
    todayStats.firstServiceSec = (int) (inServiceMs / 1000);
    todayStats.lastServiceSec = (int) (emergencyMs / 1000);
    todayStats.noServiceSec = (int) (guard / 1000);
    todayStats.powerOffSec = (int) (powerOffMs / 1000);
    int dayOfYear = lastStoreCalendar.get(Calendar.DAY_OF_YEAR);
    if (dailyStats.containsKey(dayOfYear)) {
      dailyStats.remove(dayOfYear);
      dailyStats.put(dayOfYear, todayStats);
    } else {
      dailyStats.put(dayOfYear, todayStats);
    }
  }

  private long inServiceMs;

  /**
   * Replays lastState as if it were new, so the time spent in it is credited and stateStartMs
   * advances without changing the state.
   */
  public void refreshState() {

    ServiceState ssMock = new ServiceState();
    ssMock.setState(lastState);

    onServiceStateChanged(ssMock);
  }

  private int lastState;

  /**
   * Core accounting step: the time since stateStartMs is credited to the state being left, then
   * the new state starts timing. Exceptions are reported and swallowed, which can leave lastState
   * unchanged.
   */
  public void onServiceStateChanged(ServiceState newState) {

    try {
      // Without a ready SIM nothing is timed; once the SIM is ready, timing restarts from that
      // call, so the gap is not counted.
      if (networkState.getSimState() != TelephonyManager.SIM_STATE_READY) {
        lastState = -1;
        return;
      }

      // First call after a stop only starts timing. If the last reset was on an earlier day, the
      // carried counters are archived now so that day can be written.
      if ((lastState == -1)) {
        lastState = newState.getState();
        stateStartMs = SystemInfo.getStatsCounterD();
        tempCalendar.setTimeInMillis(SystemInfo.getCurrentTimestamp());
        if (lastStoreCalendar.get(Calendar.DAY_OF_YEAR) != tempCalendar.get(Calendar.DAY_OF_YEAR)) {
          archiveToday();
          dayCalendar.setTimeInMillis(SystemInfo.getCurrentTimestamp());
        }
        return;
      }

      long newStats = SystemInfo.getStatsCounterD();
      // Counter delta for the current day; across midnight the previous day's share has already
      // been booked and archived.
      long change = splitNewDay(newStats);

      switch (lastState) {
        case ServiceState.STATE_EMERGENCY_ONLY:
          emergencyMs += change;
          break;
        case ServiceState.STATE_IN_SERVICE:
          inServiceMs += change;
          break;
        case ServiceState.STATE_OUT_OF_SERVICE:
          guard += change;
          break;
        case ServiceState.STATE_POWER_OFF:
          powerOffMs += change;
          break;
        default:
          break;

      }

      storeCounters(SystemInfo.getCurrentTimestamp(), inServiceMs, emergencyMs, guard, powerOffMs);

      // Must run before lastState is overwritten, because it needs the old state.
      onStateTransition(lastState, newState.getState());

      lastState = newState.getState();
      // The next interval starts where this one ended, so no time is counted twice or lost.
      stateStartMs = newStats;

      dayCalendar.setTimeInMillis(SystemInfo.getCurrentTimestamp());

    } catch (Exception e) {
      CoreMediator.reportException(e);
    }
  }

  private long powerOffMs;

  /**
   * Zeroes the counters after a day was written and records now as the last reset, which moves
   * archiveToday's day key to the current day; storeCounters always writes all-zero values.
   */
  private void resetCounters() {
    inServiceMs = 0;
    guard = 0;
    emergencyMs = 0;
    powerOffMs = 0;
    long currentTimestamp = SystemInfo.getCurrentTimestamp();

    try {
      PrefsEditor edit = new PrefsEditor();
      edit.putLong("qos.last_db_store", currentTimestamp);
      edit.apply();
      lastStoreCalendar.setTimeInMillis(currentTimestamp);
    } catch (Exception e) {
      CoreMediator.reportException(e);
    }
    storeCounters(currentTimestamp, 0L, 0L, 0L, 0L);
  }

  /**
   * Regaining service from emergency only or out of service resolves recorded incidents through
   * the engine's trace recorder; skipped when either is missing.
   */
  private void onStateTransition(int oldState, int newState) {

    if ((oldState == ServiceState.STATE_EMERGENCY_ONLY || oldState == ServiceState.STATE_OUT_OF_SERVICE)
        && newState == ServiceState.STATE_IN_SERVICE) {
      TraceMonitor traceMonitor = CoreMediator.getEngine();
      if (null != traceMonitor) {
        IncidentManager incidentRecorder = traceMonitor.getTraceRecorder();
        if (null != incidentRecorder) {
          incidentRecorder.resolveIncidents(0);
        }
      }
    }
  }

  /**
   * Keeps roughly the last 60 days in dailyStats. From day 61 on it removes keys below currentDay
   * - 60 and keys from currentDay up, which covers today and last year's leftover days. Earlier in
   * the year, for example on day 20, it removes keys 20 to 324, keeping days 1 to 19 and last
   * year's days from 325.
   */
  private void pruneOldDays() {

    tempCalendar.setTimeInMillis(SystemInfo.getCurrentTimestamp());
    int currentDay = tempCalendar.get(Calendar.DAY_OF_YEAR);

    Set<Integer> todel = new HashSet<>();

    if (currentDay > 60) {
      // Same year
      Map<Integer, StateDurations> sub = dailyStats.headMap(currentDay - 60);
      todel.addAll(sub.keySet());

      sub = dailyStats.tailMap(currentDay);
      todel.addAll(sub.keySet());
    } else {
      // Year change
      Map<Integer, StateDurations> sub = dailyStats.subMap(currentDay, currentDay + 305);
      todel.addAll(sub.keySet());
    }

    for (Integer day : todel) {
      dailyStats.remove(day);
    }
  }

  /**
   * Percentage of time spent in service over the archived days in the getDayKeys window plus the
   * live counters, with power-off time left out of both sums. Example: 9000 s in service and 1000
   * s in the other two states give 90.0. Returns null when nothing was counted.
   */
  public Double getUsagePercent() {

    long all_ms = 0;
    long fl_ms = 0;
    Set<Integer> theDays = getDayKeys(dailyStats);
    for (Integer day : theDays) {
      StateDurations durations = dailyStats.get(day);

      all_ms += 1000 * (durations.lastServiceSec + durations.firstServiceSec + durations.noServiceSec);

      fl_ms += 1000 * durations.firstServiceSec;
    }

    all_ms += emergencyMs + inServiceMs + guard;

    fl_ms += inServiceMs;

    return all_ms > 0 ? (fl_ms * 100.0) / (all_ms) : null;
  }

  /**
   * Appends a timestamped line to qos.log under external storage, but only when that file already
   * exists; it is never created here.
   */
  private static void writeLog(String info) {

    PrintWriter output = null;
    FileOutputStream fos = null;
    try {
      File d = new File(Environment.getExternalStorageDirectory().getPath() + "/rotm/qos.log");
      if (d.exists()) {
        String entry = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS   ;; ").format(SystemInfo.getCurrentTimestamp())
            + info;
        fos = new FileOutputStream(d, true);
        output = new PrintWriter(fos);
        output.write(entry);
        output.flush();
      }
    } catch (Exception e) {
      CoreMediator.reportException(e);
    } finally {
      DataCodec.closeQuietly(fos);
      DataCodec.closeQuietly(output);
    }
  }

  /**
   * Wipes all totals, report baselines and archived days, and restarts timing from now without
   * changing lastState.
   */
  public void clearStatistics() {
    inServiceMs = 0;
    emergencyMs = 0;
    guard = 0;
    powerOffMs = 0;
    PrefsEditor edit = new PrefsEditor();
    edit.putLong("qos.inservice", inServiceMs);
    edit.putLong("qos.emergencyonly", emergencyMs);
    edit.putLong("qos.outofservice", guard);
    edit.putLong("qos.poweroff", powerOffMs);
    edit.putLong("qos_connect.inservice", 0L);
    edit.putLong("qos_connect.emergencyonly", 0L);
    edit.putLong("qos_connect.outofservice", 0L);
    edit.putLong("qos_connect.poweroff", 0L);
    edit.apply();
    dailyStats.clear();
    stateStartMs = SystemInfo.getStatsCounterD();
    dayCalendar.setTimeInMillis(SystemInfo.getCurrentTimestamp());
    lastStoreCalendar.setTimeInMillis(SystemInfo.getCurrentTimestamp());
  }

  /**
   * Appends yesterday's archived durations, if any, as QOS{v{2}e{time#in#emergency#out#poweroff}},
   * with time being 23:00:00.000 of yesterday in hex; nothing is appended when yesterday has no
   * entry.
   */
  public void appendReport(StringBuilder b) {

    refreshState();

    long yesterday = SystemInfo.getCurrentTimestamp() - 86400000L;
    tempCalendar.setTimeInMillis(yesterday);
    StateDurations durations = dailyStats.get(tempCalendar.get(Calendar.DAY_OF_YEAR));
    if (durations != null) {
      b.append("QOS{v{2}");

      tempCalendar.set(Calendar.HOUR_OF_DAY, 23);
      tempCalendar.set(Calendar.MINUTE, 0);
      tempCalendar.set(Calendar.SECOND, 0);
      tempCalendar.set(Calendar.MILLISECOND, 0);

      b.append("e{");
      b.append(DateHelper.formatHexTime(tempCalendar.getTimeInMillis()));

      b.append("#");
      b.append(durations.firstServiceSec);
      b.append("#");
      b.append(durations.lastServiceSec);
      b.append("#");
      b.append(durations.noServiceSec);
      b.append("#");
      b.append(durations.powerOffSec);

      b.append("}}");
    }
  }

  /**
   * Builds qos{in#emergency#out#poweroff#lastState} with whole seconds per state since the
   * previous call, then stores the current counters as the new baseline, so each call reports only
   * new time. The closing brace is appended even if reading fails.
   */
  public StringBuilder getReport() {

    refreshState();
    StringBuilder bld = new StringBuilder();
    bld.append("qos{");
    try {

      long connstart_inservice = Prefs.getLong("qos_connect.inservice", 0L);
      long connstart_emergency = Prefs.getLong("qos_connect.emergencyonly", 0L);
      long connstart_guard = Prefs.getLong("qos_connect.outofservice", 0L);
      long connstart_powerOff = Prefs.getLong("qos_connect.poweroff", 0L);

      int connstart_inservice_diff = (int) ((inServiceMs - connstart_inservice) / 1000);
      int connstart_emergency_diff = (int) ((emergencyMs - connstart_emergency) / 1000);
      int connstart_guard_diff = (int) ((guard - connstart_guard) / 1000);
      int connstart_powerOff_diff = (int) ((powerOffMs - connstart_powerOff) / 1000);

      PrefsEditor edit = new PrefsEditor();

      edit.putLong("qos_connect.inservice", inServiceMs);
      edit.putLong("qos_connect.emergencyonly", emergencyMs);
      edit.putLong("qos_connect.outofservice", guard);
      edit.putLong("qos_connect.poweroff", powerOffMs);

      edit.apply();

      bld.append(connstart_inservice_diff);
      bld.append("#");
      bld.append(connstart_emergency_diff);
      bld.append("#");
      bld.append(connstart_guard_diff);
      bld.append("#");
      bld.append(connstart_powerOff_diff);
      bld.append('#');
      bld.append(lastState);

    } catch (Exception e) {
      CoreMediator.reportException(e);
    } finally {
      bld.append("}");
    }

    return bld;

  }

  /**
   * Writes todayStats under lastDay; only on success are the counters rotated, otherwise the
   * snapshot stays for a later attempt.
   */
  @Override
  public void writeToDb(@NonNull DataStore database) throws Exception {

    if (todayStats != null) {
      if (database.saveQos(todayStats, lastDay, 60)) {
        rotateDay();
      }
    }
  }

  /**
   * Reports pending work only when archiveToday has produced a snapshot, and fixes the day key for
   * the following writeToDb.
   */
  @Override
  public boolean isReady() {
    if (null != todayStats) {
      lastDay = lastStoreCalendar.get(Calendar.DAY_OF_YEAR);
      return true;
    }
    return false;
  }

  @Override
  public void commit() {
    todayStats = null;
  }

  /**
   * Order matters: flushConnectDeltas reads the counters before resetCounters zeroes them, and
   * pruneOldDays runs last on the updated map.
   */
  private void rotateDay() {

    todayStats = null;
    flushConnectDeltas();
    resetCounters();
    pruneOldDays();
  }

  /**
   * Keys from 30 days ago up to, but not including, today. When the window spans New Year, for
   * example today day 10 and start day 345 of the previous year, keys below 10 are joined with
   * keys from 345 up.
   */
  private Set<Integer> getDayKeys(TreeMap<Integer, ?> map) {

    Set<Integer> theDays = null;

    int[] days = getDayRange();
    int from = days[0];
    int to = days[1];

    if (from <= to) {
      theDays = map.subMap(from, to).keySet();
    } else {
      theDays = new HashSet<>();
      theDays.addAll(map.headMap(to).keySet());
      theDays.addAll(map.tailMap(from).keySet());
    }
    return theDays;
  }

  /**
   * Returns {day of year 30 days ago, today's day of year} in the default time zone; start exceeds
   * end when the window crosses New Year.
   */
  private int[] getDayRange() {

    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(SystemInfo.getCurrentTimestamp());
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    int end = cal.get(Calendar.DAY_OF_YEAR);
    cal.add(Calendar.DAY_OF_YEAR, -30);
    int start = cal.get(Calendar.DAY_OF_YEAR);
    return new int[]{start, end};
  }

  @Override
  public String getTag() {
    return "RO.QOS";
  }
}
