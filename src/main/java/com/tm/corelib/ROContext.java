package com.tm.corelib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tm.hbs.HBService;
import com.tm.monitoring.CoreController;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.MonitorConfig;
import com.tm.monitoring.ServiceStateListener;
import com.tm.monitoring.TMService;
import com.tm.monitoring.TransmissionState;
import com.tm.privacy.DeanonymisationArgs;
import com.tm.privacy.PermissionChecker;
import com.tm.privacy.PrivateKeysArgs;
import com.tm.privacy.PrivateKeysManager;
import com.tm.preferences.store.Settings;
import com.tm.storage.preferences.SettingsEditor;
import com.tm.system.DeviceStatus;
import com.tm.device.DeviceUtil;
import com.tm.tracking.Events;
import com.tm.util.Logger;
import com.tm.util.TimeFormat;
import com.tm.util.TransmissionCallback;
import com.tm.util.perf.PerfLogger;

import java.util.List;

import org.json.JSONObject;

/**
 * The RO-CoreLib class.
 * <p>
 * This class is used to initialize, start and stop the RO-CoreLib.
 */
public class ROContext {
	/**
	 * listener for the RO-CoreLib.
	 */
	private final ROContextListener contextListener;

	/**
	 * Listener for the start and termination of the service.
	 */
	private final ServiceStateListener serviceCallback = new ServiceStateListener() {

		// Opt-in is reported only when this class started the service, marked by startState set to
		// 1. Resetting it to 0 first reports it once per start.
		@Override
		public void onStarted() {
			if (contextListener != null) {
				contextListener.onServiceStarted();
			}

			// inform the monitor that the service was started
			if (startState > 0) {
				startState = 0;
				Monitor.getInstance().onOptIn(buildOptInOutInfo(1));
			}
		}

		@Override
		public void onTerminated() {
			if (contextListener != null) {
				contextListener.onServiceTerminated();
			}
		}

	};

	/**
	 * Tracker for the opt state events.
	 */
	private static Events optStateMonitor = null;

	/**
	 * Both times stay 0 until the first start or stop through this class. They appear in every
	 * OptInOut string.
	 */
	private static long lastOptInTime;

	private static long lastOptOutTime;

	/**
	 * 1 means a start was requested and its opt-in not yet reported, 0 otherwise.
	 */
	static int startState;

	/**
	 * Creates a new RO-CoreLib object (does not start the service).
	 *
	 * @param context  The application context.
	 * @param keyPath  The configuration file.
	 * @param listener Callback to be informed about changes.
	 * @throws Exception     Thrown if either the context or the listener is null or the setup fails.
	 * @throws ROException   Provide information about the error that occurred on the SDK side.
	 */
	public ROContext(final Context context, final String keyPath, final ROContextListener listener) throws Exception {

		final long start = PerfLogger.timestamp();

		// Monitor.init must run before getInstance. The static optStateMonitor is replaced by
		// every new instance.
		try {
			// check for the listener and context to have a non null value
			if (listener == null) {
				throw new ROException("The ROContextListener listener must not be null!");
			}

			if (context == null) {
				throw new ROException("The context must not be null!");
			}

			// save the listener
			contextListener = listener;

			Monitor.init(context, MonitorConfig.load(context, keyPath));

			// monitor the opt state changes
			optStateMonitor = Monitor.getInstance().getEvents();
		} finally {
			PerfLogger.log("ROContext", "ROContext", start, PerfLogger.timestamp());
		}
	}


	/**
	 * Returns the required permissions that are currently not granted. If all permissions are granted the returned array will be empty.
	 * The method returns <code>null</code> in case of an error.
	 *
	 * @return the required permissions that are currently not granted.
	 */
	@Nullable
	public static String[] getRequiredPermissionsNotGranted() {
		final long start = PerfLogger.timestamp();

		try {
			final List<String> permissions = PermissionChecker.getRequiredPermissionsNotGranted();
			// An exactly sized array is filled directly by toArray. An empty list yields an empty
			// array; only an exception yields null.
			final String[] res = new String[permissions.size()];

			return permissions.toArray(res);
		} catch (final Exception e) {
			Monitor.reportException(e);
		} finally {
			PerfLogger.log("ROContext", "getRequiredPermissionsNotGranted", start, PerfLogger.timestamp());
		}

		return null;
	}

	/**
	 * Check if all required permissions are granted.
	 *
	 * @return true if all permissions are granted.
	 */
	public static boolean checkRequiredPermissions() {
		final long start = PerfLogger.timestamp();

		// Returns false on an exception, so a failed check reads the same as a missing permission.
		try {
			return PermissionChecker.checkRequiredPermissions();
		} catch (final Exception e) {
			Monitor.reportException(e);
		} finally {
			PerfLogger.log("ROContext", "checkRequiredPermissions", start, PerfLogger.timestamp());
		}

		return false;
	}

	/**
	 * Checks the permissions declared in the manifest.
	 *
	 * @return True if permissions have been declared in the manifest file.
	 */
	public static boolean evaluateManifestPermissions() {
		final long start = PerfLogger.timestamp();

		try {
			return PermissionChecker.evaluateManifestPermissions();
		} catch (final Exception e) {
			Monitor.reportException(e);
		} finally {
			PerfLogger.log("ROContext", "evaluateManifestPermissions", start, PerfLogger.timestamp());
		}

		return false;
	}

	/**
	 * Same as {@link #evaluateManifestPermissions()}.
	 *
	 * @return True if permissions have been declared in the manifest file.
	 * @deprecated Use {@link #checkRequiredPermissions()} or {@link #evaluateManifestPermissions} instead.
	 */
	@Deprecated
	public static boolean checkPermissions() {
		return evaluateManifestPermissions();
	}

	/**
	 * Returns whether the UsageAccess permission must be requested or not.
	 *
	 * @return True if permission must be requested.
	 */
	public static boolean isUsageAccessPermissionRequired() {
		final long start = PerfLogger.timestamp();

		// No catch here, so exceptions from the checks reach the caller; the finally block still
		// logs timing.
		try {
			// return false if API is < 23
			if (DeviceUtil.getSdkVersion() < Build.VERSION_CODES.M) {
				return false;
			}

			final boolean usagePermissionGranted = PermissionChecker.isUsageAccessGranted(getApplicationContext());

			// Return true if API is >= 24 and usage permission has not been granted.
			if (DeviceUtil.getSdkVersion() >= Build.VERSION_CODES.N && !usagePermissionGranted) {
				return true;
			}

			if (PermissionChecker.getUsageStatsSource() != null && (PermissionChecker.requiresUsageAccess(true) && !usagePermissionGranted)) {
				return true;
			}
		} finally {
			PerfLogger.log("ROContext", "isUsageAccessPermissionRequired", start, PerfLogger.timestamp());
		}

		return false;
	}

	/**
	 * Check if the service is running.
	 *
	 * @return True if the service is running, false otherwise.
	 */
	public static boolean isServiceRunning() {
		try {
			return TMService.isRunning();
		} catch (final Exception e) {
			Monitor.reportException(e);
		}

		return false;
	}

	/**
	 * Check if the core is in active state.
	 * <p>
	 * It is possible that the Service is running but the Core is not active.
	 *
	 * @return true if core is in active state
	 */
	public static boolean isCoreActive() {
		try {
			return TMService.isActive();
		} catch (final Exception e) {
			Monitor.reportException(e);
		}

		return false;
	}


	/**
	 * Initialize the RO-CoreLib.
	 *
	 * @throws Exception Thrown if the RO-CoreLib could not be initialized or some of the services are not declared in the Manifest.
	 */
	public void init() throws Exception {
		final long start = PerfLogger.timestamp();

		try {
			final Monitor context = Monitor.getInstance();

			// The null check guards against init running before the constructor succeeded.
			if (context == null) {
				throw new Exception("Invalid ROContext, RO-CoreLib could not be initialized.");
			} else {
				if (!checkServiceDeclared()) {
					throw new Exception("Missing service declaration, Check if TMService.class and the HBService.class are declared in your Manifest.file");
				}

				// The listener is set before prepare and any start, so the first onStarted is not
				// missed.
				context.setServiceStateListener(serviceCallback);
				context.prepare();

				// monitor sending behavior
				optStateMonitor.onEvent(Events.Event.OnStartFromUserInteraction);

				// Manifest permissions are not evaluated again here; checkStartPermissions has
				// already passed.
				if (context.shouldAutoStart() && PermissionChecker.checkStartPermissions()) {
					startServiceInternal(false);
				}
			}
		} finally {
			PerfLogger.log("ROContext", "init", start, PerfLogger.timestamp());
		}
	}


	/**
	 * Returns application context.
	 *
	 * @return The context of the application.
	 */
	public static Context getApplicationContext() {
		try {
			return Monitor.getContext();
		} catch (final Exception e) {
			Monitor.reportException(e);
		}

		return null;
	}

	/**
	 * Starts the RO-CoreLib if the permissions are granted and it is not disabled.
	 *
	 * @return True if the service is running or was started.
	 */
	public static boolean startService() {
		final long start = PerfLogger.timestamp();

		try {
			return startServiceInternal(true);
		} finally {
			PerfLogger.log("ROContext", "startService", start, PerfLogger.timestamp());
		}
	}

	private static boolean startServiceInternal(final boolean evaluateManifestPermissions) {
		boolean result = false;

		try {

			// Auto-start passes false and skips this check; public callers always evaluate
			// permissions.
			if (!evaluateManifestPermissions || PermissionChecker.checkPermissions(false)) {
				final Boolean disable = Settings.isServiceDisabled();

				// A null setting counts as not disabled.
				if (disable == null || !disable) {
					if (!isServiceRunning()) {
						// The opt-in time and startState are set before starting, so onStarted can
						// report them when the service comes up.
						lastOptInTime = DeviceUtil.currentTime();
						startState = 1;

						optStateMonitor.onEvent(Events.Event.OnStartFromUserInteraction);
						Monitor.getInstance().startService();
						Settings.setServiceState(1);
					}

					// True also when the service was already running; no new opt-in is sent then.
					result = true;
				}
			}
		} catch (final Exception e) {
			Monitor.reportException(e);
		}

		return result;
	}

	/**
	 * Stops the RO-CoreLib if it was running
	 */
	public static void stopService() {
		final long start = PerfLogger.timestamp();

		try {
			stopServiceInternal(true);
		} finally {
			PerfLogger.log("ROContext", "stopService", start, PerfLogger.timestamp());
		}
	}

	/**
	 * Stops the RO-CoreLib if it was running without sending the opt-out information.
	 */
	public static void stopServiceWithoutSendingOptOut() {
		final long start = PerfLogger.timestamp();

		try {
			stopServiceInternal(false);
		} finally {
			PerfLogger.log("ROContext", "stopServiceWithoutSendingOptOut", start, PerfLogger.timestamp());
		}
	}

	private static void stopServiceInternal(final boolean sendPropagationIntent) {
		try {

			if (isServiceRunning()) {
				lastOptOutTime = DeviceUtil.currentTime();

				final Monitor monitor = Monitor.getInstance();

				// Opt-out is sent only while the core is active, and before stopCore. It carries
				// the lastOptOutTime set just above.
				if (isCoreActive()) {
					if (sendPropagationIntent) {
						monitor.onOptOut(buildOptInOutInfo(0));
					}
					monitor.stopCore();
				}

				Settings.setServiceState(0);

				// Checked again after the core is stopped; the service is stopped only if it is
				// still running.
				if (isServiceRunning()) {
					optStateMonitor.onEvent(Events.Event.OnFinishByROContext);
					monitor.stopService();
				}
			}
		} catch (final Exception e) {
			Monitor.reportException(e);
		}
	}

	/**
	 * Forwards an exception to the monitor
	 *
	 * @param exception Exception being forwarded to the monitor
	 */
	public static void onException(final Exception exception) {
		if (exception != null) {
			Monitor.reportException(exception);
		}
	}

	/**
	 * Creates the OptInOut event information.
	 *
	 * @param state 1 = OptIn, 0 = OptOut
	 * @return OptInOut{state|opt-in time|opt-out time}
	 */
	static String buildOptInOutInfo(final int state) {
		final StringBuilder sb = new StringBuilder();

		// Example: state 1 gives "OptInOut{1|<opt-in time>|<opt-out time>}", both times formatted
		// by TimeFormat.
		sb.append("OptInOut{").append(state).append('|');

		sb.append(TimeFormat.formatTimestamp(lastOptInTime)).append('|').append(TimeFormat.formatTimestamp(lastOptOutTime)).append('}');

		return sb.toString();
	}

	/**
	 * Check if all mandatory services are declared in Manifest.
	 *
	 * @return true if all services are declared
	 */
	private static boolean checkServiceDeclared() {
		final Context context = Monitor.getContext();
		final String pn = context.getPackageName();
		final PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo;

		try {
			// An unknown package counts as "not declared", so init fails with the missing
			// declaration message.
			packageInfo = pm.getPackageInfo(pn, PackageManager.GET_SERVICES);
		} catch (final PackageManager.NameNotFoundException e) {
			Logger.logException("RO.CoreLib", e);
			return false; // something went wrong
		}

		final String hbService = HBService.class.getName();
		final String tmService = TMService.class.getName();
		final ServiceInfo[] serviceInfos = packageInfo.services;
		boolean foundTmService = false;
		boolean foundHbService = false;

		// services is null if the manifest declares none
		if (serviceInfos != null && serviceInfos.length > 0) {
			for (final ServiceInfo serviceInfo : serviceInfos) {
				if (serviceInfo.name.equals(tmService)) {
					foundTmService = true;
				}

				if (serviceInfo.name.equals(hbService)) {
					foundHbService = true;
				}
			}
		}

		return foundHbService && foundTmService;
	}

	/**
	 * Activates the deanonymisation mode.
	 *
	 * @param msisdn            The users MSISDN.
	 * @param stateChangedAware The listener that will be notified about the mode change.
	 * @return True if the request has been sent without any issues.
	 * @throws ROException Thrown if the listener is null.
	 */
	public static boolean startSendPrivateKeys(final String msisdn, final DeanonymisationModeChanged stateChangedAware) throws ROException {
		boolean result = false;

		// When disabled remotely this returns false without checking the listener, so a null
		// listener throws only while enabled.
		if (!isCoreLibDisabledRemotely()) {
			final long start = PerfLogger.timestamp();

			if (stateChangedAware == null) {
				PerfLogger.logWithInfo("ROContext", "startSendPrivateKeys", "listener is null", start, PerfLogger.timestamp());
				throw new ROException("The DeanonymisationModeChanged listener must not be null!");
			}

			try {

				// only start if permissions are granted
				if (PermissionChecker.checkPermissions(false) && PermissionChecker.checkPrivateKeysPermissions()) {
					final Monitor context = Monitor.getInstance();

					if (context == null) {
						return result;
					}
					// Private keys need a running core, so it is started here if needed.
					if (!isCoreActive()) {
						// start the core
						CoreController.startCore();
					}

					final PrivateKeysManager operationManager = context.getPrivateKeysManager();

					if (operationManager == null) {
						return result;
					}

					// do not start again if already sending
					if (isSendingPrivateKeys()) {
						return result;
					}

					final PrivateKeysArgs args = new DeanonymisationArgs();
					// A null MSISDN is stored as an empty string.
					args.msisdn = msisdn != null ? msisdn : "";

					args.includeSubscriberIds = true;
					args.includeDeviceIds = true;
					args.includeNumber = true;
					args.state = PrivateKeysArgs.State.ON;

					operationManager.activate(args, stateChangedAware);

					Logger.log("RO.CoreLib", "activatemode");

					result = true;
				}
			} catch (final Exception e) {
				Monitor.reportException(e);
			} finally {
				// Only whether an MSISDN was given is logged, never the number.
				PerfLogger.logWithInfo("ROContext", "startSendPrivateKeys", msisdn != null && msisdn.length() > 0 ? "with MSISDN" : "no MSISDN", start, PerfLogger.timestamp());
			}
		}

		return result;
	}

	/**
	 * Updates the MSISDN in the private keys.
	 *
	 * @param msisdn The actual MSISDN.
	 * @return True if the task was submitted successfully, false otherwise.
	 */
	public static boolean updateNumberInPrivateKeys(final String msisdn) {
		boolean result = false;

		if (!isCoreLibDisabledRemotely()) {
			final long start = PerfLogger.timestamp();
			try {
				// check if SendPrivateKeysModes are disabled
				if (!isSendingPrivateKeys()) {
					return false;
				}

				final Monitor context = Monitor.getInstance();

				if (context == null) {
					return false;
				}

				final PrivateKeysManager operationManager = context.getPrivateKeysManager();

				if (operationManager == null) {
					return false;
				}

				// reuse the current arguments
				final PrivateKeysArgs args = operationManager.getArgs(PrivateKeysArgs.Mode.USER_ONLY);

				// overwrite msisdn if it changed in the meantime
				args.msisdn = msisdn != null ? msisdn : "";

				result = operationManager.update(args, null);
			} catch (final Exception e) {
				Monitor.reportException(e);
			} finally {
				PerfLogger.log("ROContext", "updateNumberInPrivateKeys", start, PerfLogger.timestamp());
			}
		}

		return result;
	}

	/**
	 * Stops the sending of private keys.
	 *
	 * @param updateAllRandomIds   set to true if you want to generate new random ids otherwise false
	 * @param stateChangedListener listener that will be notified about the mode change. Must not be null.
	 * @throws ROException Thrown if the listener is null.
	 */
	public static void stopSendPrivateKeys(final boolean updateAllRandomIds, final DeanonymisationModeChanged stateChangedListener) throws ROException {
		if (!isCoreLibDisabledRemotely()) {
			final long start = PerfLogger.timestamp();

			if (stateChangedListener == null) {
				PerfLogger.logWithInfo("ROContext", "stopSendPrivateKeys", "listener is null", start, PerfLogger.timestamp());
				throw new ROException("The DeanonymisationModeChanged listener must not be null!");
			}

			try {
				final Monitor context = Monitor.getInstance();

				if (context == null) {
					return;
				}

				final PrivateKeysManager operationManager = context.getPrivateKeysManager();

				// Without a manager the call returns quietly and the listener is not called.
				if (operationManager != null) {
					operationManager.deactivate(PrivateKeysArgs.Mode.USER_ONLY, updateAllRandomIds, stateChangedListener);
					Logger.log("RO.CoreLib", "deactivatemode");
				}
			} catch (final Exception e) {
				Monitor.reportException(e);
			} finally {
				PerfLogger.log("ROContext", "stopSendPrivateKeys", start, PerfLogger.timestamp());
			}
		}
	}

	/**
	 * Return the current state of the private key mode.
	 *
	 * @return True if the private keys mode is active.
	 */
	public static boolean isSendingPrivateKeys() {
		boolean result = false;

		if (!isCoreLibDisabledRemotely()) {

			final long start = PerfLogger.timestamp();

			try {
				final Monitor context = Monitor.getInstance();

				if (context != null && context.getPrivateKeysManager() != null) {
					return context.getPrivateKeysManager().isActive(PrivateKeysArgs.Mode.USER_ONLY);
				}
			} catch (final Exception e) {
				Monitor.reportException(e);
			} finally {
				PerfLogger.log("ROContext", "isSendingPrivateKeys", start, PerfLogger.timestamp());
			}
		}

		return result;
	}


	/**
	 * This method is used for detecting if the CoreLib has been disabled.
	 *
	 * @return True if the CoreLib has been disabled, otherwise false.
	 */
	public static boolean isCoreLibDisabledRemotely() {
		try {
			// On an exception this reports "not disabled", so the public calls carry on.
			return Settings.isDisabledRemotely();
		} catch (final Exception e) {
			Monitor.reportException(e);
		}

		return false;
	}

	/**
	 * Returns the Randomized ID.
	 *
	 * @return A Randomized ID.
	 */
	public static String getUserID() {

		if (!isCoreLibDisabledRemotely()) {
			final long start = PerfLogger.timestamp();

			try {
				// Null when disabled remotely or on an exception.
				return Settings.getUserId();
			} catch (final Exception e) {
				Monitor.reportException(e);
			} finally {
				PerfLogger.log("ROContext", "getUserID", start, PerfLogger.timestamp());
			}
		}

		return null;
	}

	/**
	 * Submits the current data, then clears the random ids and notifies the listener.
	 *
	 * @param listener The resetUserIDListener that is notified about the result.
	 * @return True if the reset was started otherwise false.
	 * @throws ROException If the not null listener is not passed.
	 */
	public static boolean resetUserID(@NonNull final ResetUserIDListener listener) throws ROException {
		if (!isCoreLibDisabledRemotely()) {
			final long start = PerfLogger.timestamp();

			// check the not null listener
			if (listener == null) {
				PerfLogger.logWithInfo("ROContext", "resetUserID", "listener is null", start, PerfLogger.timestamp());
				throw new ROException("The ResetUserIDListener listener must not be null!");
			}

			try {
				// do not proceed unless corelib is running
				// and disregard if the sending private keys are enabled.
				if (!TMService.isActive() || isSendingPrivateKeys()) {
					return false;
				}

				final Monitor context = Monitor.getInstance();

				if (context != null) {

					final TransmissionCallback serviceCallback = new TransmissionCallback() {
						@Override
						public void onTransmissionStarted(final long currentTimeStamp) {
							// do nothing on transaction start
						}

						@Override
						public void onTransmissionFinished(final long timeStamp) {
							// do nothing on transactionFinish
						}

						@Override
						public void onDone() {
							// Runs after submitAndPurge has sent the data: the random ids are
							// cleared, then a fresh opt-in is sent.
							final SettingsEditor prefs = new SettingsEditor();

							prefs.putString("KEY_RANDOM_ID_1", "");
							prefs.putString("KEY_RANDOM_ID_2", "");
							prefs.putString("KEY_RANDOM_ID_3", "");

							prefs.commit();

							Monitor.getInstance().onOptIn(buildOptInOutInfo(1));

							if (listener != null) {
								// Delivered on the main thread as the listener expects. The new id
								// is read again through getUserID and may be null if disabled
								// meanwhile.
								DeviceUtil.runOnMainThread(new Runnable() {
									@Override
									public void run() {
										listener.onUserIDChanged(getUserID());
									}
								});
							}
						}

						@Override
						public void onFailure(final String result) {
							// do nothing
						}

						@Override
						public void onSuccess(final JSONObject message) {
							// do nothing
						}
					};

					// submit current data at once and purge afterwards
					context.submitAndPurge(buildOptInOutInfo(0), serviceCallback);

					return true;
				} else if (listener != null) {
					// Only when there is no Monitor; this call runs on the caller's thread.
					listener.onResetFailed();
				}
			} catch (final Exception e) {
				Monitor.reportException(e);
			} finally {
				PerfLogger.log("ROContext", "resetUserID", start, PerfLogger.timestamp());
			}
		}

		return false;
	}

	/**
	 * Starts the Message Transmission process in order to submit available messages to the webservice.
	 *
	 * @param messageTransmissionListener The Message Transmission Listener that is being notified
	 *                                    about the call's result.
	 * @throws ROException If the listener has not been passed, or the core is not active.
	 */
	public static void uploadMeasurements(@NonNull final MessageTransmissionListener messageTransmissionListener) throws ROException {
		if (!isCoreLibDisabledRemotely()) {
			final long start = PerfLogger.timestamp();

			try {
				// This ROException is not caught here and reaches the caller.
				if (!isCoreActive() || messageTransmissionListener == null) {

					final String errorMessage = messageTransmissionListener == null ? "no message transmission listener initialized" :
							"please check that the corelib is not disabled remotely and the service is running";

					throw new ROException(errorMessage);
				}

				// only start if we have data coverage
				if (DeviceStatus.hasDataCoverage()) {

					final TransmissionState dataProvider = Monitor.getTransmissionState();

					if (dataProvider != null) {
						final long transactionStamp = dataProvider.getLastTransmissionTime();
						final long currentTimestamp = DeviceUtil.currentTime();
						// Math.abs makes a last transmission time in the future, such as after a
						// clock change, count as elapsed time too.
						final long triggerDifference = Math.abs(currentTimestamp - transactionStamp);

						// execute only if the interval of 15 minutes has passed
						if (triggerDifference >= 900000L) {
							final TransmissionCallback callback = new TransmissionCallback() {
								@Override
								public void onTransmissionStarted(final long currentTimeStamp) {
									// nothing to do
								}

								@Override
								public void onTransmissionFinished(final long timeStamp) {
									// nothing to do
								}

								@Override
								public void onDone() {
									// nothing to do
								}

								@Override
								public void onFailure(final String result) {
									if (messageTransmissionListener != null) {
										DeviceUtil.runOnMainThread(new Runnable() {
											@Override
											public void run() {
												messageTransmissionListener.onTransmissionFailed(TransmissionFailedReason.SERVER_ERROR, result);
											}
										});
									}
								}

								@Override
								public void onSuccess(final JSONObject message) {
									if (messageTransmissionListener != null) {
										DeviceUtil.runOnMainThread(new Runnable() {
											@Override
											public void run() {
												messageTransmissionListener.onTransmissionSuccess();
											}
										});
									}
								}
							};

							Monitor.getInstance().upload(callback);

						} else if (messageTransmissionListener != null) {
							// Example: 10 minutes since the last upload gives 600000 ms, so 300000
							// ms remain.
							final long timeRemaining = Math.abs(900000L - triggerDifference);

							messageTransmissionListener.onTransmissionSkipped(timeRemaining);
						}
					}
				} else {
					// Reported on the caller's thread, unlike the server results, which are posted
					// to the main thread. With no TransmissionState, no callback is made.
					messageTransmissionListener.onTransmissionFailed(TransmissionFailedReason.NO_DATA_COVERAGE, "");
				}
			} finally {
				PerfLogger.log("ROContext", "uploadMeasurements", start, PerfLogger.timestamp());
			}
		}
	}

	/**
	 * Interface for listening to the changes of the private keys mode.
	 */
	public interface DeanonymisationModeChanged {

		/**
		 * Is called after the mode was either enabled or disabled.
		 */
		@MainThread
		void onModeStateChanged();

	}

	/**
	 * ResetUserID listener for notifying about the result.
	 */
	public interface ResetUserIDListener {

		/**
		 * Triggered once the user id was changed successfully.
		 *
		 * @param newUserID The new Randomized ID.
		 */
		@MainThread
		void onUserIDChanged(String newUserID);

		/**
		 * Triggered on the error path.
		 */
		@MainThread
		void onResetFailed();
	}

	/**
	 * The reasons for a failed transmission.
	 */
	public enum TransmissionFailedReason {
		NO_DATA_COVERAGE,
		SERVER_ERROR
	}

	/**
	 * The message transmission listener.
	 */
	public interface MessageTransmissionListener {
		/**
		 * Callback for when transmission failed.
		 *
		 * @param failedReason The reason for failure.
		 * @param response     The response from the server.
		 */
		void onTransmissionFailed(TransmissionFailedReason failedReason, String response);

		/**
		 * Callback for when transmission is skipped.
		 *
		 * @param timeRemaining The time remaining until the next transmission is allowed.
		 */
		void onTransmissionSkipped(long timeRemaining);

		/**
		 * Callback for when the transmission succeed.
		 */
		void onTransmissionSuccess();
	}
}
