package com.tm.privacy;

import com.tm.corelib.ROContext;
import com.tm.device.DeviceUtil;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.TraceMonitor;
import com.tm.storage.prefs.Prefs;
import com.tm.util.NetworkRequests;
import com.tm.util.ReportSettings;

import java.util.EnumMap;
import java.util.Map;

/**
 * Turns the private keys mode on, updates and ends it: each change is sent to the server at once
 * as an anonymisation report, and the listener hears of it on the main thread.
 */
public class PrivateKeysManager {

	private final Map<PrivateKeysArgs.Mode, PrivateKeysArgs> active = new EnumMap<>(PrivateKeysArgs.Mode.class);

	public synchronized void activate(PrivateKeysArgs args, ROContext.DeanonymisationModeChanged listener) {
		args.state = PrivateKeysArgs.State.ON;
		active.put(args.mode, args);
		send(args, ReportSettings.ReportType.ANONYMISATION_OFF, listener);
	}

	public synchronized boolean update(PrivateKeysArgs args, ROContext.DeanonymisationModeChanged listener) {
		if (!active.containsKey(args.mode)) {
			return false;
		}
		args.state = PrivateKeysArgs.State.UPDATED;
		active.put(args.mode, args);
		send(args, ReportSettings.ReportType.ANONYMISATION_UPDATE, listener);
		return true;
	}

	/**
	 * Ends the mode; updateAllRandomIds gives the device a new random id afterwards.
	 */
	public synchronized void deactivate(PrivateKeysArgs.Mode mode, boolean updateAllRandomIds, ROContext.DeanonymisationModeChanged listener) {
		final PrivateKeysArgs args = active.remove(mode);
		if (args != null) {
			args.state = PrivateKeysArgs.State.OFF;
			send(args, ReportSettings.ReportType.ANONYMISATION_ON, listener);
			if (updateAllRandomIds) {
				Prefs.save("KEY_RANDOM_ID", "");
			}
		}
	}

	public synchronized boolean isActive(PrivateKeysArgs.Mode mode) {
		return active.containsKey(mode);
	}

	public synchronized PrivateKeysArgs getArgs(PrivateKeysArgs.Mode mode) {
		return active.get(mode);
	}

	private void send(PrivateKeysArgs args, ReportSettings.ReportType type, final ROContext.DeanonymisationModeChanged listener) {
		final StringBuilder sb = new StringBuilder(args.toRecord());
		final TraceMonitor engine = CoreMediator.getEngine();
		if (engine != null) {
			engine.appendTrace(sb);
		}
		NetworkRequests.runAsync(new ReportSettings(null).setReportType(type).setSubtag(sb.toString()));
		if (listener != null) {
			DeviceUtil.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					listener.onModeStateChanged();
				}
			});
		}
	}
}
