/*
 * Schedules and runs automatic tests from an AutoTestConfig using alarms, a broadcast receiver and
 * a thread pool. applyConfig installs a config. startTasks checks the time window and geofence,
 * registers this receiver for every task action and arms alarms. Each alarm's broadcast reaches
 * onReceive, which rechecks conditions, builds the task's record and runner and submits it to the
 * executor. Runners report back through the AutoTestListener methods, which log the record,
 * persist timestamps, manage wake locks and, in sequential mode, arm the next task. stopTasks
 * undoes all of this and rebuilds the executor, while lastTaskTime drives getState.
 */
package com.tm.autotest;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import com.tm.device.DeviceUtil;
import com.tm.location.GeoFence;
import com.tm.monitoring.Monitor;
import com.tm.preferences.store.Settings;
import com.tm.storage.preferences.SettingsEditor;
import com.tm.system.SystemServices;
import com.tm.system.wrapper.AlarmManagerWrapper;
import com.tm.system.wrapper.PowerManagerWrapper;
import com.tm.util.DateUtil;
import com.tm.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AutoTestController
  extends BroadcastReceiver
  implements AutoTestListener
{
  private static final TimeUnit TIMEOUT_UNIT = TimeUnit.SECONDS;
  private static final Object SYNC_LOCK = new Object();
  
  @VisibleForTesting
  AutoTestConfig config;
  
  /**
   * Monotonic time of the last task start or stop; 0 means there has been no activity since the
   * last reset, which getState reports as NOT_INITIATED.
   */
  private long lastTaskTime = 0L;
  private Context context;
  private CallEventListener eventLog;
  private ErrorCollector resultListener;
  private BlockingQueue<Runnable> taskQueue;
  private ThreadPoolExecutor executor;
  
  private static int getCpuCount() {
    return Runtime.getRuntime().availableProcessors();
  }
  
  AutoTestController() {
    startSuffix = "_start_ts"; stopSuffix = "_stop_ts";
    wakeLock = null; context = Monitor.getContext();
    eventLog = new CallEventListener();
    listeners = new ArrayList();
   initExecutor();
}

private String startSuffix;
private String stopSuffix;
private PowerManager.WakeLock wakeLock;
private List<AutoTestListener> listeners;

private void initExecutor()
{
  taskQueue = new LinkedBlockingQueue();
  int cpuCount = getCpuCount();
  // Because the work queue is unbounded, the pool never grows past cpuCount threads; extra runners
  // wait in taskQueue instead of raising the thread count toward the maximum.
  executor = new ThreadPoolExecutor(cpuCount, Math.max(cpuCount, 8), 1L, TIMEOUT_UNIT, taskQueue);
}

void applyConfig(AutoTestConfig cfg)
{
  if (cfg == null) {
    return;
  }
  
  // The previous config's schedule is torn down first, without clearing the stored config.
  stopTasks(false);
  
  // autoStart precedence: the global setting forces it on; otherwise a previous config that had
  // tasks passes its value on; otherwise the new config keeps its own value.
  if (Settings.isAutoStartEnabled()) {
    cfg.autoStart = true;
  } else if ((config != null) && (!config.tasks.isEmpty())) {
    cfg.autoStart = config.autoStart;
  }
  
  config = cfg;
  config.prepare();
  eventLog.config = config;
}

boolean startTasks() {
  if (config == null) {
    return false;
  }
  
  if (!checkPosition(DeviceUtil.currentTimeMillis())) {
    return false;
  }
  
  List<AutoTestTask> tasks = config.tasks;
  if ((tasks == null) || (tasks.isEmpty())) {
    return false;
  }
  
  registerTaskReceiver(tasks);
  
  acquireWakeLockIfRequired(config);
  
  // Sequential mode arms only the first task, and each later one is armed by scheduleNext when its
  // predecessor finishes or aborts. Parallel mode arms every task at once.
  if (config.sequential) {
    scheduleAlarm(tasks.get(0));
  } else {
    for (AutoTestTask task : tasks) {
      scheduleAlarm(task);
    }
  }
  eventLog.log(config.getEvents());
  // Writes both the start and the stop timestamp for each task and sets lastTaskTime, so getState
  // leaves NOT_INITIATED right away.
  for (AutoTestTask task : tasks) {
    recordStart(task); recordStop(task);
  }
  return true;
}

private boolean checkPosition(long time) {
  // -1 marks an unknown position
  double latitude = -1.0D;
  double longitude = -1.0D;
  
  if ((Monitor.getInstance() != null) && (Monitor.getInstance().getLocationTracker() != null) && (Monitor.getInstance().getLocationTracker().getLastLocation() != null)) {
    Location location = Monitor.getInstance().getLocationTracker().getLastLocation();
    latitude = location.getLatitude();
    longitude = location.getLongitude();
  }
  
  return isExecutionAllowed(time, latitude, longitude);
}

@VisibleForTesting
boolean isExecutionAllowed(long time, double latitude, double longitude)
{
  if (config == null) {
    eventLog.log(new CallRecordFormatter("sar", "empty config"));
    return false;
  }
  
  long windowEnd = config.getWindowEnd();
  
  GeoFence.LocationArea locationArea = null;
  
  // The geofence applies only when the config asks for location and a fix is known; with no fix
  // the area stays null and the position test is skipped.
  if ((config.isLocationRequired()) && 
    (latitude != -1.0D) && (longitude != -1.0D))
  {
    locationArea = config.locationArea;
  }
  
  if (!config.autoStart) {
    eventLog.log(new CallRecordFormatter("sar", "no autostart"));
    return false;
  }
  
  if ((locationArea != null) && (!GeoFence.contains(latitude, longitude, locationArea))) {
    eventLog.log(new CallRecordFormatter("sar", "location fail lat: " + latitude + " lon: " + longitude));
    return false;
  }
  
  // The window counts only if both ends are positive, and it is half-open: with start 1000 and end
  // 2000, a time of 1999 passes and 2000 fails.
  boolean isWindowActive = (config.windowStart > 0L) && (windowEnd > 0L);
  
  boolean withinWindow = true;
  if ((isWindowActive) && ((config.windowStart > time) || (time >= windowEnd))) {
    withinWindow = false;
    eventLog.log(new CallRecordFormatter("sar", "out of execution period: " + DateUtil.format(new Date(time))));
  }
  
  return (!isWindowActive) || (withinWindow);
}

/**
 * reset=true also ends the session and clears the stored config, while applyConfig passes false.
 * The executor is rebuilt last, after the timestamps are zeroed and the config-wide wake lock is
 * released.
 */
void stopTasks(boolean reset) {
  if (config == null) {
    return;
  }
  
  final List<AutoTestTask> tasks = config.tasks;
  if ((tasks == null) || (tasks.isEmpty())) {
    return;
  }
  
  for (AutoTestTask task : tasks) {
    cancelAlarm(task);
  }
  
  unregisterTaskReceiver();
  
  clearListeners();
  
  if (reset) {
    completeSession();
  }
  
  resetTimestamps();
  releaseWakeLockIfRequired(config);
  resetExecutor();
}

private void scheduleAlarm(AutoTestTask task)
{
  long delay = task.delay;
  
  DeviceUtil.setAlarm(buildIntent(task), delay);
  
  Logger.log("RO.AutoTestController", "alarm  for delayed event set");
}

private void cancelAlarm(AutoTestTask task) {
  PendingIntent intent = buildIntent(task);
  AlarmManagerWrapper am = SystemServices.getAlarmManager();
  
  if (intent != null)
    am.cancel(intent);
  Logger.log("RO.AutoTestController", "canceled alarm for task: " + task.type.toString());
}

private PendingIntent buildIntent(AutoTestTask task) {
  Intent intent = new Intent(task.getAction());
  intent.putExtra("TASK_EXTRA", task.id);
  // Every task uses request code 1 and no flags, so PendingIntents differ only by action (extras
  // are not compared); cancelAlarm can therefore rebuild the same intent to find the armed one.
  return PendingIntent.getBroadcast(Monitor.getContext(), 1, intent, 0);
}

private void registerTaskReceiver(List<AutoTestTask> tasks) {
  IntentFilter filter = new IntentFilter();
  for (AutoTestTask task : tasks) {
    filter.addAction(task.getAction());
  }
  // A single receiver registration covers every task action; onReceive filters again against the
  // current config.
  if (context != null)
    context.registerReceiver(this, filter);
}

private void unregisterTaskReceiver() {
  // unregisterReceiver throws when the receiver is not registered, e.g. when applyConfig stops a
  // config that was never started; the exception is only reported.
  try {
    if (context != null)
      context.unregisterReceiver(this);
  } catch (Exception e) {
    Monitor.reportException(e);
  }
}

private void cancelTask(@NonNull TaskHandle task) {
  try { 
    task.cancel();
  } catch (Throwable t) {
    Monitor.reportException(t);
  }
}

private void resetExecutor() {
  // Only queued runners are cancelled here; the TaskHandle array works because only TaskHandle
  // runners are submitted. shutdownNow then interrupts running ones, and a fresh executor is built
  // because a shut-down pool rejects new work.
  TaskHandle[] tasks = new TaskHandle[taskQueue.size()];
  
  taskQueue.toArray(tasks);
  synchronized (this)
  {
    for (TaskHandle task : tasks)
    {
      cancelTask(task);
    }
  }
  
  executor.shutdownNow();
  initExecutor();
}

@Override
public void onReceive(Context context, Intent intent)
{
  try {
    String action = intent.getAction();
    if ((action == null) || (!hasTaskAction(action))) {
      return;
    }
    Logger.log("RO.AutoTestController", "received intent: " + action);
    if (!intent.hasExtra("TASK_EXTRA")) {
      return;
    }
    long id = intent.getLongExtra("TASK_EXTRA", 0L);
    AutoTestTask task = findTaskById(id);
    if (task == null) {
      return;
    }
    // The window and geofence are rechecked at every alarm; a failure aborts this task and stops
    // the whole schedule with reset, ending the session.
    if (!checkPosition(DeviceUtil.currentTimeMillis())) {
      onTaskAborted(task);
      stopTasks(true);
      return;
    }
    TaskHandle runner = null;
    
    // Taken before any runner exists; if no runner is started, the per-task lock is released
    // below.
    acquireWakeLockFor(task, config);
    
    switch (task.type)
    {
    case UNDEFINED: 
      break;
    case AUTOSPEEDTEST: 
      task.record = new SpeedTestRecord(task);
      boolean canStartTest = checkBlocking(task);
      if (canStartTest) {
        runner = new SpeedTestRunner(this, task);
      } else {
        onTaskAborted(task);
      }
      break;
    case CALLEVENT: 
      task.record = new CallRecord(task);
      boolean canStartCall = checkBlocking(task);
      if (canStartCall) {
        runner = new WeakTaskRunner(this, task, eventLog);
      } else {
        onTaskAborted(task);
      }
      break;
    case DATA_TRANSMISSION_TASK: 
      task.record = new CallRecordFormatter(task);
      boolean canStartData = checkBlocking(task);
      if (canStartData) {
        runner = new DataTransmissionRunner(this, task);
      } else {
        onTaskAborted(task);
      }
      break;
    default: 
      task.record = new CallRecordFormatter(task);
    }
    
    
    task.handle = runner;
    if (runner != null) {
      executor.execute(runner);
    } else {
      releaseWakeLockFor(task, config);
    }
    // Parallel tasks repeat by re-arming their own alarm here.
    if (!config.sequential)
      scheduleAlarm(task);
  } catch (Exception e) {
    Monitor.reportException(e);
  }
}

private boolean hasTaskAction(String action) {
  if ((config != null) && (config.tasks != null) && (!config.tasks.isEmpty())) {
    for (AutoTestTask task : config.tasks) {
      if (task.getAction().equals(action)) {
        return true;
      }
    }
  }
  return false;
}

AutoTestTask findTaskById(long id) {
  if ((config != null) && (config.tasks != null) && (!config.tasks.isEmpty())) {
    for (AutoTestTask task : config.tasks) {
      if (task.id == id) {
        return task;
      }
    }
  }
  return null;
}

private AutoTestTask findRunningTask() {
  if ((config != null) && (config.tasks != null) && (!config.tasks.isEmpty())) {
    for (AutoTestTask task : config.tasks) {
      if ((task.started) && (!task.finished)) {
        return task;
      }
    }
  }
  return null;
}

/**
 * Returns true only for a task that has not started, and in sequential mode only when no other
 * task is mid-run. When blocked, the record stores the blocking task's type and id and the outcome
 * becomes BLOCKED. An already started task returns false with no outcome change.
 */
private boolean checkBlocking(AutoTestTask task) {
  boolean sequential = (config != null) && (config.sequential);
  
  if (!task.started) {
    if (!sequential)
      return true;
    AutoTestTask running = findRunningTask();
    if (running == null) {
      return true;
    }
    task.record.taskId = running.type;
    task.record.numbers = running.id;
    task.outcome = TaskState.TaskOutcome.BLOCKED;
  }
  
  return false;
}

@Override
public void onTaskStarted(AutoTestTask task)
{
  if (task == null) {
    return;
  }
  
  notifyListeners(AutoTestListener.EventType.TASK_STARTED, task);
  
  task.started = true;
  task.record.onStart(task);
  Logger.log("RO.AutoTestController", "task started: " + task.record.getDescription());
  
  recordStart(task);
  
  if (resultListener != null) { resultListener.report(task, ErrorCollector.ResultType.ATTEMPT);
  }
}

@Override
public void onTaskAborted(AutoTestTask task) {
  if ((eventLog == null) || (task == null)) {
    return;
  }
  
  notifyListeners(AutoTestListener.EventType.TASK_ABORTED, task);
  
  task.finished = true;
  task.record.onStart(task);
  eventLog.log(task.record);
  Logger.log("RO.AutoTestController", "task aborted - addLogEntry: " + task.record.getDescription());
  task.release();
  
  // The chain advances even on abort, so one failure does not stop the rotation.
  if (config.sequential) {
    scheduleNext(task);
  }
  
  recordStop(task);
  releaseWakeLockFor(task, config);
  
  if (resultListener != null) { resultListener.report(task, ErrorCollector.ResultType.FAIL);
  }
}

@Override
public void onTaskFinished(AutoTestTask task) {
  if ((eventLog == null) || (task == null)) {
    return;
  }
  
  notifyListeners(AutoTestListener.EventType.TASK_FINISHED, task);
  
  task.finished = true;
  task.record.onStart(task);
  eventLog.log(task.record);
  Logger.log("RO.AutoTestController", "task finished - addLogEntry: " + task.record.getDescription());
  task.release();
  
  if (config.sequential) {
    scheduleNext(task);
  }
  
  recordStop(task);
  releaseWakeLockFor(task, config);
  
  if (resultListener != null) { resultListener.report(task, ErrorCollector.ResultType.SUCCESS);
  }
}

@Override
public void onTaskProgress(AutoTestTask task) {
  if (task == null) {
    return;
  }
  
  notifyListeners(AutoTestListener.EventType.TASK_PROGRESS, task);
}

private void scheduleNext(AutoTestTask currentTask)
{
  if ((currentTask == null) || (config == null) || (config.tasks == null) || (config.tasks.isEmpty())) {
    return;
  }
  
  List<AutoTestTask> tasks = config.tasks;
  
  // Wraps to the first task after the last, so the sequence loops: with 3 tasks, finishing index 2
  // arms index 0. A task not in the list gives -1, which also arms index 0.
  int idx = tasks.indexOf(currentTask);
  
  int nextIdx;
  if (idx == tasks.size() - 1) {
    nextIdx = 0;
  } else {
    nextIdx = idx + 1;
  }
  
  scheduleAlarm(tasks.get(nextIdx));
}

CallEventListener getLog() {
  return eventLog;
}

void completeSession() {
  if (config != null) {
    config.activate();
  }
  
  Settings.setAutoTestConfig("");
}

private void clearListeners() {
  if (!listeners.isEmpty()) {
    listeners.clear();
  }
}

private void notifyListeners(AutoTestListener.EventType type, AutoTestTask task) {
  // A static lock, shared by every controller instance.
  synchronized (SYNC_LOCK) {
    if (!listeners.isEmpty()) {
      for (AutoTestListener l : listeners) {
        switch (type)
        {
        case TASK_STARTED: 
          l.onTaskStarted(task);
          break;
        case TASK_PROGRESS: 
          l.onTaskProgress(task);
          break;
        case TASK_FINISHED: 
          l.onTaskFinished(task);
          break;
        case TASK_ABORTED: 
          l.onTaskAborted(task);
        }
        
      }
    }
  }
}

private void recordStart(AutoTestTask task)
{
  lastTaskTime = DeviceUtil.elapsedRealtime();
  SettingsEditor edit = new SettingsEditor();
  // Wall-clock time is persisted per task type, while lastTaskTime uses the monotonic clock for
  // getState.
  edit.putLong(task.type.toString() + startSuffix, DeviceUtil.currentTimeMillis());
  edit.apply();
}

private void recordStop(AutoTestTask task) {
  lastTaskTime = DeviceUtil.elapsedRealtime();
  SettingsEditor edit = new SettingsEditor();
  edit.putLong(task.type.toString() + stopSuffix, DeviceUtil.currentTimeMillis());
  edit.apply();
}

/**
 * Zeroes both keys for every task type, not only the types present in the config.
 */
private void resetTimestamps() {
  lastTaskTime = 0L;
  SettingsEditor edit = new SettingsEditor();
  for (TaskState.TaskType type : TaskState.TaskType.values()) {
    edit.putLong(type.toString() + startSuffix, 0L);
    edit.putLong(type.toString() + stopSuffix, 0L);
    edit.apply();
  }
}

void setResultListener(ErrorCollector listener) {
  resultListener = listener;
}

private void acquireWakeLockIfRequired(AutoTestConfig cfg) {
  if (cfg.wakeLockRequired) {
    acquireWakeLock();
  }
}

private void releaseWakeLockIfRequired(AutoTestConfig cfg) {
  if (cfg.wakeLockRequired) {
    releaseWakeLock();
  }
}

private void acquireWakeLockFor(AutoTestTask task, AutoTestConfig cfg) {
  if ((task.wakeLockRequired) || (cfg.wakeLockRequired)) {
    acquireWakeLock();
  }
}

/**
 * Releases only when the lock came from the task alone; when the config wants a lock, it stays
 * held until stopTasks.
 */
private void releaseWakeLockFor(AutoTestTask task, AutoTestConfig cfg) {
  if ((task.wakeLockRequired) && (!cfg.wakeLockRequired)) {
    releaseWakeLock();
  }
}

/**
 * Holds at most one lock: any existing lock is released and a new one is acquired, so a per-task
 * acquire replaces the config-wide lock rather than nesting with it.
 */
private void acquireWakeLock() {
  try
  {
    PowerManagerWrapper powerManager = SystemServices.getPowerManager();
    
    releaseWakeLock();
    
    if (wakeLock == null) {
      // 26 = PowerManager.FULL_WAKE_LOCK
      wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "APC Sequence Wakelock");
      if (wakeLock != null) { wakeLock.acquire();
      }
    }
  } catch (Exception e) {
    Monitor.reportException(e);
  }
}

private void releaseWakeLock() {
  try {
    if (wakeLock != null) {
      wakeLock.release();
      wakeLock = null;
    }
  }
  catch (Exception e) {
    Monitor.reportException(e);
  }
}

AutoTestState getState() {
  if ((config == null) || (lastTaskTime == 0L)) {
    return AutoTestState.NOT_INITIATED;
  }
  
  // Example: with a 60000 ms timeout, the state becomes SUSPENDED once 75000 ms have passed since
  // the last start or stop.
  long timeout = config.getTimeout();
  long elapsedTime = Math.abs(DeviceUtil.elapsedRealtime() - lastTaskTime);
  
  // suspended once the last task activity is overdue by a quarter of the timeout
  if (elapsedTime >= (long) (timeout * 1.25F)) {
    return AutoTestState.SUSPENDED;
  }
  
  return AutoTestState.ONGOING;
}

public enum AutoTestState {
  NOT_INITIATED, ONGOING, SUSPENDED
}
}
