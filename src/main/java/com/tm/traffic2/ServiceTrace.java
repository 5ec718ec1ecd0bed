/*
 * Logs service lifecycle events and keeps a stored off time as a last-seen-alive mark. The first
 * trace call reads the trace feature flag once and registers this object for battery broadcasts;
 * events are written only if that flag was on. Battery broadcasts then act as the clock. The first
 * one logs this run's start time and the stored off time from the previous run. Later ones rewrite
 * the stored off time whenever it is more than five minutes from now.
 */
package com.tm.traffic2;

import android.content.Intent;

import com.tm.system.SystemInfo;
import com.tm.listener.BatteryListener;
import com.tm.listener.ListenerRegistry;
import com.tm.monitoring.CoreMediator;
import com.tm.permission.FeatureFlags;
import com.tm.storage.prefs.Prefs;
import com.tm.util.DateHelper;
import com.tm.util.Logger;

public class ServiceTrace implements BatteryListener {

    /**
     * Set to the start time at construction and to -1 once the first battery broadcast has logged
     * it.
     */
    private long onTime = -1;
    private long offTime = -1;
    private boolean traceEnabled = false;
    private boolean initialized = false;
    private ListenerRegistry registry = null;

    public ServiceTrace() {
        onTime = SystemInfo.getCurrentTimestamp();
        initialized = false;
    }

    /**
     * Logs the stored on and off times once and keeps the stored off time up to date.
     *
     * @param intent the Intent which contains the battery information
     */
    @Override
    public void onBatteryChanged(Intent intent) {

        // True only on the first broadcast after construction; the ton{} and toff{} lines go
        // straight through log, so they are written even when tracing is off.
        if (onTime != -1) {
            trace(ServiceEvent.OnInitializeTMServiceTrace);

            log("ton{" + DateHelper.formatHexTime(onTime) + "}");

            offTime = Prefs.getServiceOffTime();

            log("toff{" + DateHelper.formatHexTime(offTime) + "}");

            onTime = -1;
            //disable future calculations till onTime is reset again
            offTime = onTime + 1000;
            Prefs.setServiceOffTime(offTime);
        }

        long currentTime = SystemInfo.getCurrentTimestamp();

        // Example: a stored off time of 10:00 and a broadcast at 10:07 are 7 minutes apart, so
        // 10:07 is stored; a broadcast at 10:03 leaves 10:00.
        if (Math.abs(offTime - currentTime) > 5 * 60 * 1000) {
            offTime = currentTime;
            Prefs.setServiceOffTime(offTime);
        }
    }

    public void trace(ServiceEvent ev) {
        if (!this.initialized) {
            this.initialize();
        }

        if (this.traceEnabled) {
            this.writeTrace(ev);
        }
    }

    private void initialize() {
        this.initialized = true;
        FeatureFlags flags = CoreMediator.getPermissions();
        if (flags != null) {
            this.traceEnabled = flags.isTmsTraceEnabled();
        }

        this.registry = CoreMediator.getInstance().getLocationTracker();

        if (this.registry != null) {
            this.registry.registerBatteryListener(this);
        }
    }

    private void writeTrace(ServiceEvent traceEvent) {
        if (traceEvent != null) {
            // Example shape for OnStartCommand: osc{hex time|counter|uptime}.
            String logLine = traceEvent.tag + "{" + DateHelper.formatHexTime(SystemInfo.getCurrentTimestamp())
                    + "|" + SystemInfo.getStatsCounterD()
                    + "|" + CoreMediator.getUptime()
                    + "}";

            this.log(logLine);
        }
    }

    private void log(final String logLine) {
        if (logLine != null) {
            Logger.log("RO.TMServiceTrace", logLine);
        }

        CoreMediator.getInstance().logEvent("TMS", logLine);
    }

    public enum ServiceEvent {

        OnStartFromRebootIntent(0, "srb"),
        @Deprecated OnStartFromAlarmManager(1, "sam"),
        OnStartFromUserInteraction(2, "sui"),
        OnStartFromConfigUpdate(3, "scu"),
        OnStartFromHeartBeatService(4, "shb"),
        OnStartFromAndroidSystem(5, "sas"),
        OnFinishByROContext(6, "frc"),
        OnFinishByStopSelf(7, "fss"),
        OnFinishByConfigUpdate(8, "fcu"),
        OnFinishByHeartBeatService(9, "fhb"),
        OnCreate(10, "oc"),
        OnStartCommand(11, "osc"),
        OnLowMemory(12, "olm"),
        OnTrimMemory(13, "otm"),
        OnTaskRemoved(14, "otr"),
        OnDestroy(15, "od"),
        OnNewMessagePeriod(16, "nmp"),
        OnInitializeTMServiceTrace(17, "its"),
        OnStartFromScheduler(18, "sfs"),
        OnStartScheduledAfterReboot(19, "ssar");

        private final int code;
        private final String tag;

        ServiceEvent(int i, String tag) {
            this.code = i;
            this.tag = tag;
        }
    }

}
