package com.ixvoza.netperform;

import android.content.Context;
import android.os.Build;

import com.tm.AppContext;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.MonitorStateMachine;
import com.tm.monitoring.TraceMonitor;
import com.tm.permission.PermissionChecker;
import com.tm.platform.ServiceLocator;
import com.tm.service.NetPerformService;
import com.tm.system.ConnectivityUtil;
import com.tm.util.NetworkRequests;
import com.tm.util.OptInOutHandler;
import com.tm.util.Settable;

import org.json.JSONObject;

import java.util.List;

/**
 * Entry point of the monitoring SDK: loads the client config, creates the core and starts or
 * stops the data collection.
 */
public class NetPerformContext {

	/**
	 * Loads the embedded client config and creates the core.
	 *
	 * @param context    application context, must not be null
	 * @param configName name of the config file in the assets
	 * @throws Exception if the config cannot be loaded
	 */
	public NetPerformContext(Context context, String configName) throws Exception {
		if (context == null) {
			throw new NetPerformException("The context must not be null!");
		}
		CoreMediator.create(context, configName);
	}

	/**
	 * Initializes the core; the data collection starts right away when the user has opted in and
	 * the required permissions are granted.
	 *
	 * @throws Exception if the core could not be created
	 */
	public void init() throws Exception {
		if (CoreMediator.getInstance() == null) {
			throw new Exception("Invalid NetPerformContext, the core could not be initialized.");
		}
		if (isOptedIn() && !isDisabledRemotely()) {
			CoreMediator.getMonitorController().handleTrigger(MonitorStateMachine.Trigger.ACTIVATE);
			startService(CoreMediator.getContext());
		}
		// After the start, so that the upgrade steps find the engine for the limits they move
		CoreMediator.getInstance().checkLevel();
	}

	/**
	 * The monitoring service keeps the process alive and re-checks the permissions; the system
	 * may refuse to start it while the app is in the background.
	 */
	private static void startService(Context context) {
		try {
			NetPerformService.startMonitorService(context);
		} catch (IllegalStateException e) {
			onException(e);
		}
	}

	/**
	 * Opts in unless the SDK is disabled, and starts the data collection once the required
	 * permissions are granted.
	 */
	public static void start(Context context) {
		try {
			if (CoreMediator.getInstance() == null || isDisabledRemotely()) {
				return;
			}
			OptInOutHandler handler = new OptInOutHandler();
			handler.optInNow();
			CoreMediator.getMonitorController().handleTrigger(MonitorStateMachine.Trigger.ACTIVATE);
			if (CoreMediator.getEngine() != null) {
				handler.sendInitialMessage();
			}
			startService(context);
			AppContext.getInstance().notifyStateChanged();
		} catch (Exception e) {
			onException(e);
		}
	}

	public static void start(AppContext appContext) {
		start(AppContext.getContext());
	}

	public static boolean isOptedIn() {
		try {
			return CoreMediator.getInstance() != null && OptInOutHandler.isOptedIn();
		} catch (Exception e) {
			onException(e);
		}
		return false;
	}

	/**
	 * True if the client config turned the SDK off.
	 */
	public static boolean isDisabledRemotely() {
		try {
			return CoreMediator.getClientConfig() != null && CoreMediator.getClientConfig().isDisabled();
		} catch (Exception e) {
			onException(e);
		}
		return false;
	}

	/**
	 * True while the monitoring engine collects data.
	 */
	public static boolean isDataCollectionActive() {
		return CoreMediator.getEngine() != null;
	}

	/**
	 * Outcome of a measurement upload.
	 */
	public interface MessageTransmissionListener {
		void onTransmissionSuccess();

		void onTransmissionSkipped(long remainingIdleTime);

		void onTransmissionFailed(TransmissionFailedReason reason, String details);
	}

	public enum TransmissionFailedReason {
		NO_DATA_COVERAGE,
		SERVER_ERROR
	}

	/**
	 * Sends the measurements recorded so far to the measurement server now. Skipped while the data
	 * collection is not active.
	 */
	public static void uploadMeasurements(final MessageTransmissionListener listener) {
		TraceMonitor engine = CoreMediator.getEngine();
		if (engine == null) {
			listener.onTransmissionSkipped(0L);
		} else if (!ConnectivityUtil.isConnected()) {
			listener.onTransmissionFailed(TransmissionFailedReason.NO_DATA_COVERAGE, "no connection");
		} else {
			NetworkRequests.runAsync(engine.buildReport(new Settable() {
				// the sender tries two hosts; the upload failed when both refused it
				private int errors;

				@Override
				public void setJson(JSONObject json) {
					listener.onTransmissionSuccess();
				}

				@Override
				public void setName(String error) {
					if (++errors == 2) {
						listener.onTransmissionFailed(TransmissionFailedReason.SERVER_ERROR, error);
					}
				}

				@Override
				public void setTimestamp(long timestamp) {
				}

				@Override
				public void setDuration(long duration) {
				}

				@Override
				public void reset() {
				}
			}));
		}
	}

	/**
	 * Forwards an exception to the core.
	 */
	public static void onException(Exception exception) {
		if (exception != null) {
			CoreMediator.reportException(exception);
		}
	}

	/**
	 * Runtime permissions the data collection needs.
	 */
	public static class Permissions {

		/**
		 * True if the usage access permission must be requested.
		 */
		public static boolean isUsageAccessPermissionRequired() {
			if (ServiceLocator.getSdkVersion() < Build.VERSION_CODES.M) {
				return false;
			}
			PermissionChecker checker = CoreMediator.getPermissionChecker();
			// The grant is an app-op that the user changes in the system settings at any time, so
			// it is read afresh.
			return checker != null && !(checker.isUsageStatsPermitted() && checker.refreshUsageStatsEnabled());
		}

		public static boolean hasRequiredPermissionsGranted() {
			PermissionChecker checker = CoreMediator.getPermissionChecker();
			return checker != null && checker.hasRequiredPermissions();
		}

		/**
		 * The required permissions that are not granted; empty if all are granted, null on an
		 * error.
		 */
		public static String[] getRequiredPermissionsNotGranted() {
			try {
				PermissionChecker checker = CoreMediator.getPermissionChecker();
				if (checker == null) {
					return null;
				}
				List<String> missing = checker.listMissingPermissions();
				return missing.toArray(new String[missing.size()]);
			} catch (Exception e) {
				onException(e);
			}
			return null;
		}
	}
}
