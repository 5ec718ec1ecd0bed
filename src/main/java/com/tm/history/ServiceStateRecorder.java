/*
 * Records coverage-loss episodes as trace text. onServiceStateChanged turns service-state
 * transitions into FSL and LNS entries in pendingBuilder; some entries are started at once and
 * completed 10 s later by handleMessage, which appends the cell summary current at that time. When
 * service returns after more than 120 s, a flush message sends the whole buffer through
 * addTraceRecord and clears it, while shorter outages are discarded. Operator, roaming and cell
 * data cached by onCellLocationChanged are reused in every entry.
 */
package com.tm.history;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.tm.cell.CellData;
import com.tm.cell.CellSnapshot;
import com.tm.listener.CellListener;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.TraceSource;
import com.tm.permission.FeatureFlags;
import com.tm.platform.ServiceLocator;
import com.tm.platform.api.NetworkState;
import com.tm.signal.SignalInfo;
import com.tm.system.ConnectivityUtil;
import com.tm.system.SystemInfo;
import com.tm.util.Logger;
import com.tm.util.DateHelper;
import com.tm.wifi.Dataset;

public class ServiceStateRecorder
    implements Handler.Callback, CellListener, TraceSource {

  private final NetworkState networkState;
  /**
   * Supplies extra text appended to each entry through getExtras.
   */
  private final Dataset context;
  /**
   * Entries of the current outage, sent or discarded when service returns.
   */
  private final StringBuilder pendingBuilder;
  private final Handler handler;
  /**
   * -1 until a state is seen with a ready SIM.
   */
  private int lastServiceState;
  /**
   * Stats-counter time when the outage began; compared against 120000 on recovery.
   */
  private long lastChangeTime;
  private String operatorName;
  private boolean roaming;
  private long snapshotTime;
  private CellData cellInfo;

  public ServiceStateRecorder(Dataset c) {

    context = c;
    networkState = ServiceLocator.getSubscription();
    // Handler(Callback) binds to the calling thread's Looper, so the recorder must be built on a
    // thread that has one, and messages run there.
    handler = new Handler(this);
    pendingBuilder = new StringBuilder(1000);

    cellInfo = new CellData();
    // Registers for cell updates that refresh cellInfo, operatorName, roaming and snapshotTime.
    CoreMediator.getInstance().getLocationTracker().addListener(this);
  }

  /**
   * Appends a complete entry tag{dt{now}c{operator|roaming 1 or 0|snapshot time|cell|network
   * type}extras} from the last cached cell data; before any valid cell arrives, operatorName is
   * null and is written as null.
   */
  private void appendState(StringBuilder builder, String stateTag) {

    builder.append(stateTag);
    builder.append("{");
    builder.append("dt{");
    builder.append(DateHelper.formatHexTime(SystemInfo.getCurrentTimestamp()));
    builder.append("}");
    builder.append("c{");
    builder.append(operatorName);
    builder.append("|");
    if (roaming) {
      builder.append("1|");
    } else {
      builder.append("0|");
    }
    builder.append(DateHelper.formatHexTime(snapshotTime));
    builder.append("|");
    builder.append(cellInfo.toString());
    builder.append("|");
    builder.append(String.valueOf(networkState.getNetworkType()));
    builder.append("}");
    StringBuilder distrBuilder = context.getExtras();
    if (distrBuilder != null) {
      builder.append(distrBuilder);
    }
    builder.append("}");
  }

  /**
   * Starts an entry with only tag, time and extras and posts it to be completed 10000 ms later, so
   * the summary reflects the state after the change. With immediateStart the message is what 1
   * with arg1 1, which flushes; otherwise it is what 2 with arg1 0.
   */
  private void scheduleFlush(String stateTag, boolean immediateStart) {

    StringBuilder builder = new StringBuilder();
    builder.append(stateTag);
    builder.append("{");
    builder.append("dt{");
    builder.append(DateHelper.formatHexTime(SystemInfo.getCurrentTimestamp()));
    builder.append("}");
    StringBuilder distrBuilder = context.getExtras();
    if (distrBuilder != null) {
      builder.append(distrBuilder);
    }
    Message msg = Message.obtain(handler, immediateStart ? 1 : 2, immediateStart ? 1 : 0, 0, builder);
    handler.sendMessageDelayed(msg, 10000);
  }

  public void onServiceStateChanged(ServiceState serviceState) {

    try {
      Logger.log("RO.FSLoss", "new serviceState:  " + serviceState.getState() + "  mlast_ServiceState:"
          + lastServiceState);

      // Without a ready SIM the state is forgotten, so the next change is not paired with a stale
      // state.
      if (networkState.getSimState() != TelephonyManager.SIM_STATE_READY) {

        lastServiceState = -1;
        return;
      }

      Logger.log("RO.FSLoss", "FSLoss initiated serviceState:  " + serviceState.getState()
          + "  mlast_ServiceState:" + lastServiceState);

      // In service to out of service opens an outage: record its start and append FSL.
      if (serviceState.getState() == ServiceState.STATE_OUT_OF_SERVICE
          && lastServiceState == ServiceState.STATE_IN_SERVICE) {

        lastChangeTime = SystemInfo.getStatsCounterD();
        appendState(pendingBuilder, "FSL");
        Logger.log("RO.FSLoss", "added FSL");

      } else if (serviceState.getState() == ServiceState.STATE_EMERGENCY_ONLY
          && lastServiceState == ServiceState.STATE_OUT_OF_SERVICE) {

        scheduleFlush("LNS", false);
        Logger.log("RO.FSLoss", "add LNS delayed");

      } else if (serviceState.getState() == ServiceState.STATE_OUT_OF_SERVICE
          && lastServiceState == ServiceState.STATE_EMERGENCY_ONLY) {

        appendState(pendingBuilder, "FSL");
        Logger.log("RO.FSLoss", "added FSL");

      } else if (serviceState.getState() == ServiceState.STATE_EMERGENCY_ONLY
          && lastServiceState == ServiceState.STATE_IN_SERVICE) {

        appendState(pendingBuilder, "LNS");
        lastChangeTime = SystemInfo.getStatsCounterD();
        Logger.log("RO.FSLoss", "added LNS");

      } else if (serviceState.getState() == ServiceState.STATE_IN_SERVICE
          && (lastServiceState == ServiceState.STATE_OUT_OF_SERVICE || lastServiceState == ServiceState.STATE_EMERGENCY_ONLY)) {

        Logger.log("RO.FSLoss", "add FS delayed");

        long timeDiff = SystemInfo.getStatsCounterD() - lastChangeTime;
        // Outages over two minutes are reported; the FS entry flushes the buffer when it completes
        // 10 s later.
        if (timeDiff > 120000) {

          scheduleFlush("FS", true);
          sendPendingReport();
        } else {
          // Short outage: cancel pending non-flushing LNS completions and drop the buffered
          // entries.
          handler.removeMessages(2);
          pendingBuilder.delete(0, pendingBuilder.length());
        }
      } else if (lastServiceState == -1 && serviceState.getState() != ServiceState.STATE_IN_SERVICE) {
        lastChangeTime = SystemInfo.getStatsCounterD();
      }
      lastServiceState = serviceState.getState();

    } catch (Exception e) {
      CoreMediator.reportException(e);
    }
  }

  /**
   * Starts the engine heartbeat with the configured location mode when the permissions provide
   * one; pendingBuilder is not touched here.
   */
  private void sendPendingReport() {

    try {
      FeatureFlags permissions = CoreMediator.getPermissions();
      if (permissions.hasFsLossLocationMode()) {
        CoreMediator.getInstance().startHeartBeat(permissions.getFsLossLocationMode());
      }

    } catch (Exception e) {
      CoreMediator.reportException(e);
    }
  }

  @Override
  public void onCellLocationChanged(@NonNull CellData cells) {

    try {
      // Invalid cell data is ignored, so the last valid values remain.
      if (cells.isValid()) {
        cellInfo = cells;
        operatorName = cells.getNetwork().getOperator();
        roaming = ConnectivityUtil.isRoaming();
        snapshotTime = SystemInfo.getCurrentTimestamp();
      }

    } catch (Exception e) {
      CoreMediator.reportException(e);
    }
  }

  @Override
  public void onCellInfoChanged(CellSnapshot cellInfo) {
  }

  @Override
  public boolean handleMessage(Message msg) {

    try {

      switch (msg.what) {

        case 1:
        case 2:
          StringBuilder builder = (StringBuilder) msg.obj;

          builder.append("c{");
          appendSummary(builder);
          builder.append("}").append("}");

          pendingBuilder.append(builder);

          if (msg.arg1 == 1) {
            CoreMediator.getInstance().addTraceRecord(getTag(), pendingBuilder.toString());
            pendingBuilder.delete(0, pendingBuilder.length());
            Logger.log("RO.FSLoss", "flushed Storage: " + pendingBuilder.toString());
          }
          break;

        default:
          break;
      }

    } catch (Exception e) {
      CoreMediator.reportException(e);
    }
    return false;
  }

  @Override
  public void onSignalStrengthChanged(SignalInfo sig) {
  }

  @Override
  public String getTag() {
    return "Ser";
  }

  @Override
  public String getVersion() {
    return "v{1}";
  }

  /**
   * Writes operator|roaming|snapshot time|cell|network type, the same fields appendState puts
   * inside c{}.
   */
  private void appendSummary(StringBuilder builder) {

    builder.append(operatorName);
    builder.append("|");
    if (roaming) {
      builder.append("1|");
    } else {
      builder.append("0|");
    }
    builder.append(DateHelper.formatHexTime(snapshotTime));
    builder.append("|");
    builder.append(cellInfo.toString());
    builder.append("|");
    builder.append(String.valueOf(networkState.getNetworkType()));
  }

  /**
   * Returns a short snapshot of current state matching to builder
   *
   * @return short entry
   */
  public String getSummary() {

    StringBuilder builder = new StringBuilder();
    appendSummary(builder);

    return builder.toString();
  }

  @Override
  public TextAppender getFormatter() {
    return null;
  }
}
