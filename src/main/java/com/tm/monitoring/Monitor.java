package com.tm.monitoring;

import android.content.Context;

import com.tm.observer.ObserverHub;
import com.tm.signal.SignalStrengthSample;
import com.tm.tracking.Events;
import com.tm.util.Utils2;
import com.tm.widget.WidgetUpdateBroadcaster;

/**
 * The middle generation's name for the monitoring core. It forwards to CoreMediator, which holds
 * the running core, and keeps what only the middle generation's classes ask for.
 */
public class Monitor {

	static Monitor instance;

	private static MonitorConfig config;

	private static final MonitoringSettings settings = new MonitoringSettings();

	private ObserverHub observerHub;

	private final Events events = new Events();

	private Monitor() {
	}

	/**
	 * Creates the core for the given configuration, unless the application already did.
	 */
	public static synchronized void init(Context context, MonitorConfig monitorConfig) {
		config = monitorConfig;
		CoreMediator.create(context, monitorConfig.getCoreConfig());
		getInstance();
	}

	/**
	 * The monitor of the running core, or null while no core exists.
	 */
	public static synchronized Monitor getInstance() {
		if (instance == null && CoreMediator.getInstance() != null) {
			instance = new Monitor();
		}
		return instance;
	}

	public static MonitorConfig getConfig() {
		if (config == null) {
			config = new MonitorConfig(CoreMediator.getClientConfig());
		}
		return config;
	}

	public static Context getContext() {
		return CoreMediator.getContext();
	}

	public static void reportException(Throwable e) {
		CoreMediator.reportException(e);
	}

	public static void logException(Exception e) {
		CoreMediator.reportException(e);
	}

	public static void onException(Exception e) {
		CoreMediator.reportException(e);
	}

	public static void handleException(Exception e) {
		CoreMediator.reportException(e);
	}

	public static void logError(Exception e) {
		CoreMediator.reportException(e);
	}

	/**
	 * Queues a ready-made record for the next upload message.
	 */
	public void addServerEntry(StringBuilder entry) {
		CoreMediator.getInstance().sendOptInMessage(entry.toString());
	}

	public synchronized ObserverHub getObserverHub() {
		if (observerHub == null) {
			observerHub = new ObserverHub(getContext());
		}
		return observerHub;
	}

	public ObserverHub getObserverRegistry() {
		return getObserverHub();
	}

	/**
	 * Reads the subscriptions again.
	 */
	public void updateSubscriptions() {
		CoreMediator.getInstance().restartScanner();
	}

	/**
	 * Hands a signal level to the running engine.
	 */
	public static void reportSignalStrength(SignalStrengthSample sample) {
		final TraceMonitor engine = CoreMediator.getEngine();
		if (engine != null) {
			engine.onSignalStrengthChanged(sample);
		}
	}

	public Events getEvents() {
		return events;
	}

	public Events getEventRecorder() {
		return events;
	}

	public void onReboot() {
		CoreMediator.getInstance().onRebootCompleted();
	}

	public static MonitoringSettings getSettings() {
		return settings;
	}

	public static MonitoringSettings getAppInfo() {
		return settings;
	}

	public void deleteSpeedData() {
		CoreMediator.getUtilities().deleteSpeedtests();
	}

	public void deleteTrafficData() {
		CoreMediator.getUtilities().deleteTotalTraffic();
	}

	public void deleteVoiceData() {
		CoreMediator.getUtilities().deleteTotalCalls();
	}

	public void deleteSmsData() {
		CoreMediator.getUtilities().deleteTotalSms();
	}

	public void deleteAllData() {
		deleteSpeedData();
		deleteTrafficData();
		deleteVoiceData();
		deleteSmsData();
	}

	/**
	 * Sends the current counters to the widgets.
	 */
	public void updateWidgetData() {
		WidgetUpdateBroadcaster.getInstance(getContext()).sendAllUpdates();
	}

	public void updateSmsData() {
		updateWidgetData();
	}

	public void updateVoiceData() {
		updateWidgetData();
	}

	/**
	 * True while the core counts calls.
	 */
	public boolean isVoiceEnabled() {
		return CoreMediator.getPermissions().isCallsEnabled();
	}

	public boolean isEulaAccepted() {
		return Utils2.isFeatureEnabled();
	}
}
