/*
 * Runs a conditional upload of the trace data. execute checks device and network conditions and
 * either aborts the task with the failing reason or posts the trace text asynchronously to the
 * condition's URL. The task reports back through the AutoTestListener: started when the upload
 * begins, aborted on a failed check or when the request layer calls setName, and finished when it
 * calls setJson. setJson also stamps the last-transmission time that later delay checks read. The
 * other Settable and CallController methods do nothing.
 */
package com.tm.autotest;

import android.os.BatteryManager;

import com.tm.system.ConnectivityUtil;
import com.tm.device.DeviceUtil;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.TraceMonitor;
import com.tm.monitoring.battery.BatteryTraceEntry;
import com.tm.network.NetworkTypes;
import com.tm.preferences.store.Settings;
import com.tm.util.ReportSettings;
import com.tm.util.NetworkRequests;
import com.tm.util.Settable;

import org.json.JSONObject;

public class ConditionalReportTask
  implements CallController, Settable
{
  private AutoTestListener listener;
  private TaskCondition condition;
  private AutoTestTask task;
  
  ConditionalReportTask(AutoTestListener listener, AutoTestTask task)
  {
    this.task = task;this.listener = listener;
    if ((this.task == null) || (this.listener == null)) {
      return;
    }
    // With a null task or listener, condition stays null, and most checks then treat it as having
    // no limit.
    condition = this.task.condition;
  }
  
  @Override
  public void execute()
  {
    TaskState.RunCheck result = checkConditions();
    if (result != TaskState.RunCheck.PASSED) {
      if (task != null) {
        task.outcome = TaskState.TaskOutcome.RUN_CONDITION_FAILED;
        task.runCheck = result;
        if (listener != null) {
          listener.onTaskAborted(task);
        }
      }
      return;
    }
    
    // These early returns leave the task neither started nor aborted.
    if (Monitor.getInstance() == null) {
      return;
    }
    // The initial capacity of 500000 characters spares repeated buffer growth while both traces
    // are appended.
    StringBuilder builder = new StringBuilder(500000);
    TraceMonitor traceMonitor = Monitor.getTraceMonitor();
    if (traceMonitor == null) {
      return;
    }
    if (listener != null)
      listener.onTaskStarted(task);
    traceMonitor.appendTo(builder);
    traceMonitor.getExtendedTrace().appendTo(builder);
    // this receives the request's results through the Settable methods below.
    ReportSettings set = new ReportSettings(this).post().body(builder.toString());
    if (condition != null) {
      set.url(condition.getUrl());
    }
    NetworkRequests.runAsync(set);
  }

  private TaskState.RunCheck checkConditions()
  {
    if (!ConnectivityUtil.isRadioOn()) {
      return TaskState.RunCheck.FAILED_REASON_RADIO_OFF;
    }
    TaskState.RunCheck currentCheck = checkBatteryLevel();
    if (currentCheck != TaskState.RunCheck.PASSED)
      return currentCheck;
    currentCheck = checkNetworkGroup();
    if (currentCheck != TaskState.RunCheck.PASSED)
      return currentCheck;
    currentCheck = checkNetworkType();
    if (currentCheck != TaskState.RunCheck.PASSED)
      return currentCheck;
    currentCheck = checkAllowedNetworks();
    if (currentCheck != TaskState.RunCheck.PASSED)
      return currentCheck;
    currentCheck = checkTransmissionDelay();
    if (currentCheck != TaskState.RunCheck.PASSED) {
      return currentCheck;
    }
    
    return TaskState.RunCheck.PASSED;
  }
  
  // fails while the current network type is one of the listed types
  private TaskState.RunCheck checkAllowedNetworks()
  {
    int[] allowedNetworks = new int[0];
    if (condition != null) {
      allowedNetworks = condition.getExcludedNetworkTypes();
    }
    if (allowedNetworks.length == 0) {
      return TaskState.RunCheck.PASSED;
    }
    // Without a data connection the current type is not checked, so this test passes.
    if (ConnectivityUtil.isDataConnected()) {
      int network = NetworkTypes.getNetworkType();
      for (int i : allowedNetworks) {
        if (i == network) {
          return TaskState.RunCheck.FAILED_DATA_TRANS_NETWORK_TYPE;
        }
      }
    }
    return TaskState.RunCheck.PASSED;
  }
  
  private TaskState.RunCheck checkTransmissionDelay() {
    long lastTransmission = Settings.getLastDataTransmissionTime();
    long threshold = condition != null ? condition.getMinTransmissionInterval() : -1L;
    // Passes only when strictly more than the interval has elapsed: last 1000000, interval 600000
    // and now 1500000 give 500000, which fails. With no condition the threshold is -1, so any
    // non-negative gap passes.
    if (DeviceUtil.currentTimeMillis() - lastTransmission > threshold) {
      return TaskState.RunCheck.PASSED;
    }
    return TaskState.RunCheck.FAILED_DATA_TRANS_DELAY;
  }
  
  private TaskState.RunCheck checkNetworkGroup() {
    int networkGroup = condition != null ? condition.getNetworkGroup() : -1;
    
    if (networkGroup == -1) {
      return TaskState.RunCheck.PASSED;
    }
    // Without a data connection the group and type checks fail, unlike the excluded-type check.
    if (ConnectivityUtil.isDataConnected()) {
      // The configured group is compared with an enum ordinal, so its meaning depends on the
      // declaration order of the group enum.
      if (NetworkTypes.getNetworkGroup(NetworkTypes.getNetworkType()).ordinal() == networkGroup)
        return TaskState.RunCheck.PASSED;
    }
    return TaskState.RunCheck.FAILED_DATA_TRANS_NETWORK_TYPE;
  }
  
  private TaskState.RunCheck checkNetworkType()
  {
    int netType = condition != null ? condition.getNetworkType() : -1;
    
    if (netType == -1) {
      return TaskState.RunCheck.PASSED;
    }
    if (ConnectivityUtil.isDataConnected()) {
      int currentNetwork = NetworkTypes.getNetworkType();
      if (currentNetwork == netType)
        return TaskState.RunCheck.PASSED;
    }
    return TaskState.RunCheck.FAILED_DATA_TRANS_NETWORK_TYPE;
  }
  
  // below the minimum level the check only passes while charging (plug states 1, 2 and 4)
  private TaskState.RunCheck checkBatteryLevel() {
    int minimumBatteryLevel = condition != null ? condition.getMinBatteryLevel() : -1;
    
    if (minimumBatteryLevel == -1) {
      return TaskState.RunCheck.PASSED;
    }
    Monitor monitor = Monitor.getInstance();
    // Without the monitor the battery cannot be read, so the check passes.
    if (monitor == null) {
      return TaskState.RunCheck.PASSED;
    }
    BatteryTraceEntry batteryEntry = monitor.getBatteryTrace();
    int batteryLevel = batteryEntry.getLevel();
    int pluggedState = batteryEntry.getPluggedState();
    if ((batteryLevel < minimumBatteryLevel) && ((pluggedState == BatteryManager.BATTERY_PLUGGED_AC) || (pluggedState == BatteryManager.BATTERY_PLUGGED_USB) || (pluggedState == BatteryManager.BATTERY_PLUGGED_WIRELESS)))
    {
      return TaskState.RunCheck.PASSED;
    }
    // e.g. with a minimum of 20, level 25 passes; level 15 passes on AC, USB or wireless power and
    // fails otherwise.
    if (batteryLevel >= minimumBatteryLevel)
      return TaskState.RunCheck.PASSED;
    return TaskState.RunCheck.FAILED_REASON_BATTERY_LEVEL;
  }
  
  @Override
  public void reset()
  {
  }
  
  @Override
  public void pause()
  {
  }
  
  @Override
  public void resume()
  {
  }
  
  @Override
  public void setName(String name)
  {
    if (listener != null) {
      listener.onTaskAborted(task);
    }
  }
  
  @Override
  public void setTimestamp(long timestamp)
  {
  }
  
  @Override
  public void setDuration(long milliSeconds)
  {
  }
  
  @Override
  public void setJson(JSONObject json)
  {
    if (listener != null) {
      listener.onTaskFinished(task);
    }
    // Stored after the finish notification; checkTransmissionDelay measures the next interval from
    // this time.
    Settings.setLastDataTransmissionTime(DeviceUtil.currentTimeMillis());
  }
}
