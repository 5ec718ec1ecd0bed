/*
 * Turns device-state changes into short bracketed text messages sent through CoreMediator under
 * tag J: battery change between a started sample and flushSample, doze and power-save mode
 * changes, roaming changes, throttled cell snapshots and IODetector results. The constructor
 * registers it for cell, power and roaming callbacks. When sampling is permitted it also keeps a
 * timestamp-to-cell-hash map that is copied, pruned of entries older than 30 minutes and handed to
 * a save or upload task. toggleSample triggers IODetector detection at most once per
 * SAMPLE_INTERVAL, and the answer returns through the handler as message 2.
 */
package com.tm.traffic2;

import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;

import com.tm.cell.CellData;
import com.tm.cell.CellSnapshot;
import com.tm.system.ConnectivityUtil;
import com.tm.system.SystemInfo;
import com.tm.listener.CellListener;
import com.tm.listener.RoamingListener;
import com.tm.listener.PowerManagerListener;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.TraceSource;
import com.tm.monitoring.battery.BatteryStates.DozeMode;
import com.tm.monitoring.battery.BatteryStates.PowerSaveMode;
import com.tm.network.NetworkTypes;
import com.tm.roaming.RoamingDetector.RoamingState;
import com.tm.platform.ServiceLocator;
import com.tm.platform.api.NetworkState;
import com.tm.signal.SignalInfo;
import com.tm.traffic.IODetector;
import com.tm.traffic.SampleSaveTask;
import com.tm.traffic.SampleUploadTask;
import com.tm.util.DateHelper;

import java.util.SortedMap;
import java.util.TreeMap;

public class DeviceStateTracker implements Handler.Callback, CellListener, PowerManagerListener, RoamingListener, TraceSource {

	/**
	 * Code passed to the IODetector with the handler; handleMessage forwards only messages with
	 * this code.
	 */
	private final int messageWhat = 2;
	private final Handler handler = new Handler(this);

	private final NetworkState telephonyInfo;

	private IODetector reporter = null;

	private long lastBatteryCheck = 0;
	private long lastDozeTime = 0;

	private long lastSampleTime = 0;
	private final long SAMPLE_INTERVAL = 60 * DateUtils.SECOND_IN_MILLIS;
	private final long UPLOAD_INTERVAL = 15 * DateUtils.MINUTE_IN_MILLIS;
	private final long LONG_UPLOAD_INTERVAL = 2 * DateUtils.HOUR_IN_MILLIS;
	private final long SHORT_INTERVAL = 30 * DateUtils.MINUTE_IN_MILLIS;

	private long lastCellRecord = 0;

	private final CoreMediator monitor;

	/**
	 * Null when sampling is disabled, which makes uploadSamples and uploadIfDue do nothing; writes
	 * and pruning go through samplesLock.
	 */
	private TreeMap<Long, Integer> samples = null;
	private final int maxSamples = 1000;

	private final Object samplesLock = new Object();

	/**
	 * Battery level and counter at the start of a measurement; set by one toggleSample and cleared
	 * by the next toggle or by flushSample.
	 */
	private TimedSample pendingSample = null;

	public DeviceStateTracker(IODetector monitor) {

		telephonyInfo = ServiceLocator.getSubscription();
		this.monitor = CoreMediator.getInstance();

		reporter = monitor;
		lastSampleTime = SystemInfo.getCurrentTimestamp();

		if (CoreMediator.getPermissions().isSamplingEnabled()) {
			samples = new TreeMap<Long, Integer>();
		}
		CoreMediator.getInstance().getLocationTracker().registerListener((CellListener) this);
		CoreMediator.getInstance().getLocationTracker().registerListener((PowerManagerListener) this);
		CoreMediator.getInstance().getLocationTracker().registerListener((RoamingListener) this);
	}

	/**
	 * Alternates between starting a battery measurement and dropping it without a report.
	 * Independently, when more than SAMPLE_INTERVAL has passed since the last trigger, it
	 * registers the handler before triggering detection so the result comes back as message 2.
	 */
	public void toggleSample() {

		long now = SystemInfo.getStatsCounterD();
		if (pendingSample == null) {

			pendingSample = new TimedSample(now, getBatteryLevel());
		} else {

			pendingSample = null;
		}
		if (Math.abs(now - lastBatteryCheck) > SAMPLE_INTERVAL) {

			lastBatteryCheck = now;
			reporter.addListener(DeviceStateTracker.class.getName(), handler, messageWhat);
			reporter.triggerDetection(DeviceStateTracker.class.getName());
			if (monitor == null)
				return;
		}
	}

	/**
	 * Sends a t{time|1} message with a bi2 block only when the level differs from the pending
	 * start, then clears the pending sample in every case.
	 */
	public void flushSample() {

		long now = SystemInfo.getStatsCounterD();
		int level = getBatteryLevel();
		if (pendingSample != null) {

			if (Math.abs(pendingSample.getValue() - level) > 0) {

				StringBuilder data = appendTimed(new StringBuilder(), 1,
						SystemInfo.getCurrentTimestamp());

				appendBatteryDelta(data, pendingSample, new TimedSample(now, level));

				if (data != null) {

					sendReport(data);
				}
			}
			pendingSample = null;
		}
	}

	/**
	 * Duration is the counter difference divided by 1000, rounded and written in hex: a difference
	 * of 125400 from level 80 to 78 gives bi2{7d|80|78}.
	 */
	private void appendBatteryDelta(StringBuilder data, TimedSample start, TimedSample end) {

		if (start != null && end != null) {

			long duration = Math.round((end.getTimestamp() - start.getTimestamp()) / 1000.0);
			data.append("bi2{");

			// duration
			data.append(Long.toHexString(duration));
			data.append("|");

			// start
			data.append(start.getValue());
			data.append("|");

			// end
			data.append(end.getValue());
			data.append("}");
		}
	}

	/**
	 * Reports doz{st{ordinal}t{..}bi{..}nwt{..}}; the state is the enum ordinal, so reordering
	 * DozeMode changes the reported numbers.
	 */
	@Override
	public void onDozeModeChanged(DozeMode mode) {

		StringBuilder data = new StringBuilder();
		int dozeMode = mode.ordinal();
		data.append("doz{");

		// Append state
		data.append("st{");
		data.append(dozeMode);
		data.append("}");

		appendCommonState(data);

		data.append("}");

		if (data != null) {

			sendReport(data);
		}
	}

	/**
	 * Same layout as the doze report under psm, with the PowerSaveMode ordinal.
	 */
	@Override
	public void onPowerSaveModeChanged(PowerSaveMode mode) {

		StringBuilder data = new StringBuilder();
		int powerSaveMode = mode.ordinal();
		data.append("psm{");

		// Append state
		data.append("st{");
		data.append(powerSaveMode);
		data.append("}");

		appendCommonState(data);

		data.append("}");

		if (data != null) {

			sendReport(data);
		}
	}

	private void appendCommonState(StringBuilder sb) {
		// Append timestamp
		sb.append("t{");
		sb.append(DateHelper.formatHexTime(SystemInfo.getCurrentTimestamp()));
		sb.append("}");

		// Append battery
		sb.append("bi{");
		sb.append(getBatteryLevel());
		sb.append("}");

		// Append current network type
		sb.append("nwt{");
		sb.append(NetworkTypes.getCurrentType());
		sb.append("}");
	}

	/**
	 * Returns a copy of all samples and removes from the live map only those older than 30
	 * minutes. Samples 40 and 15 minutes old both appear in the copy, but only the 40-minute one
	 * is removed, so the newer one appears again in the next copy.
	 */
	private TreeMap<Long, Integer> pruneSamples(long now) {

		long trimTimestamp = 0;
		TreeMap<Long, Integer> result = null;

		synchronized (samplesLock) {

			result = (TreeMap<Long, Integer>) samples.clone();
			if (result != null) {

				trimTimestamp = now - SHORT_INTERVAL;
				SortedMap<Long, Integer> toPrune = result.headMap(Long.valueOf(trimTimestamp));

				if (toPrune != null) {
					for (Long key : toPrune.keySet()) {

						if (samples.containsKey(key)) {

							samples.remove(key);
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Saves right away whatever the interval and restarts the two-hour timer used by uploadIfDue.
	 */
	public void uploadSamples() {

		if (samples != null) {
			lastSampleTime = SystemInfo.getCurrentTimestamp();
			TreeMap<Long, Integer> result = pruneSamples(lastSampleTime);

			new SampleSaveTask(getTag()).save(result);
		}
	}

	/**
	 * Uploads only when more than two hours passed since the last save or upload.
	 */
	public void uploadIfDue() {

		if (samples != null) {

			long now = SystemInfo.getCurrentTimestamp();
			if (now - lastSampleTime > LONG_UPLOAD_INTERVAL) {
				lastSampleTime = now;
				TreeMap<Long, Integer> result = pruneSamples(now);

				if (result != null) {
					new SampleUploadTask(getTag()).execute(result);
				}
			}
		}
	}

	@Override
	public void onCellLocationChanged(CellData cellData) {

		try {

			if (monitor != null) {

				if (cellData != null) {

					long now = SystemInfo.getCurrentTimestamp();
					// Cell reports are limited to one per 15 minutes, while each change still
					// reaches the sample map below.
					if (now - lastCellRecord > UPLOAD_INTERVAL) {

						lastCellRecord = now;
						StringBuilder data = appendTimed(new StringBuilder(), 6,
								SystemInfo.getCurrentTimestamp());

						appendCell(cellData, data);

						if (data != null) {

							sendReport(data);
						}
					}

					if (samples != null) {

						// Samples are added while the map holds at most 1000, so it stops at 1001;
						// a second change in the same millisecond replaces the first.
						if (samples.size() <= maxSamples) {
							synchronized (samplesLock) {

								samples.put(Long.valueOf(SystemInfo.getCurrentTimestamp()),
										Integer.valueOf(cellData.hashCode()));
							}
						}

						uploadIfDue();
					}
				}
			}
		} catch (Exception e) {

			CoreMediator.reportException(e);
		}
	}

	@Override
	public void onRoamingChanged(RoamingState roaming) {

		appendRoamingSample(roaming);
	}

	/**
	 * Builds rsc{t{..}roa{code}nwt{..}c{..}}, with the cell block only when a subscription was
	 * found at construction.
	 */
	public void appendRoamingSample(RoamingState roaming) {

		StringBuilder data = new StringBuilder(1024);

		data.append("rsc{");

		// Append timestamp
		data.append("t{");
		data.append(DateHelper.formatHexTime(SystemInfo.getCurrentTimestamp()));
		data.append("}");

		// Append roaming
		data.append("roa{");
		data.append(roaming.getCode());
		data.append("}");

		// Append current network type
		data.append("nwt{");
		data.append(NetworkTypes.getCurrentType());
		data.append("}");

		// Append serving cell snapshot
		if (telephonyInfo != null) {

			appendCell(CoreMediator.getCellData(telephonyInfo), data);
		}

		data.append("}");

		if (data != null) {

			sendReport(data);
		}
	}

	/**
	 * A fresh snapshot with the current roaming flag is written as c{|snapshot}; a null cell
	 * leaves the builder unchanged.
	 */
	private StringBuilder appendCell(CellData cellData, StringBuilder data) {

		if (cellData != null) {

			data.append("c{");
			data.append("|");
			com.tm.util.CellSnapshot cs = new com.tm.util.CellSnapshot();
			cs.update(cellData, ConnectivityUtil.isRoaming());
			data.append(cs.toString());
			data.append("}");
		}

		return data;
	}

	/**
	 * Writes t{hex time|code}; codes used here are 1 for battery deltas, 5 for detector results
	 * and 6 for cell reports.
	 */
	private StringBuilder appendTimed(StringBuilder builder, int message, long timeStamp) {

		if (builder == null)
			return null;

		builder.append("t{");
		builder.append(DateHelper.formatHexTime(timeStamp));
		builder.append("|");
		builder.append(message);
		builder.append("}");

		return builder;
	}

	private void sendReport(StringBuilder data) {

		CoreMediator mediator = CoreMediator.getInstance();
		if (mediator != null) {

			mediator.sendMessage(getTag(), data.toString());
		}
	}

	@Override
	public boolean handleMessage(Message msg) {

		try {

			if (msg.what == messageWhat) {

				StringBuilder data = appendTimed(new StringBuilder(), 5,
						SystemInfo.getCurrentTimestamp());

				// The detector's payload is appended after the t{..|5} header through its string
				// form.
				data.append(msg.obj);

				sendReport(data);
			}
		} catch (Exception e) {

			CoreMediator.reportException(e);
		}
		// Returning false lets the Handler's own handleMessage run as well.
		return false;
	}

	@Override
	public void onCellInfoChanged(CellSnapshot networkInfo) {
		// not used
	}

	@Override
	public void onSignalStrengthChanged(SignalInfo signalInfo) {
		// not used
	}

	private int getBatteryLevel() {

		return CoreMediator.getInstance().getMonitorStats().getBatteryLevel();
	}

	@Override
	public String getTag() {

		return "J";
	}

	@Override
	public String getVersion() {

		return "v{1}";
	}

	private class TimedSample {

		private long timestamp;
		private int value;

		public TimedSample(long timestamp, int value) {

			this.timestamp = timestamp;
			this.value = value;
		}

		public long getTimestamp() {

			return timestamp;
		}

		public int getValue() {

			return value;
		}
	}

	@Override
	public TextAppender getFormatter() {

		return null;
	}
}
