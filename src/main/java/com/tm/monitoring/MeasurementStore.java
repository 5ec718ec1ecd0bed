package com.tm.monitoring;

import com.tm.autotest.TestManager;
import com.tm.speedtest2.model.NetworkType;
import com.tm.speedtest2.results.SpeedTestResultStore;


/**
 * Where the engineering screens find the measurements and the monitoring that runs their tests.
 */
public final class MeasurementStore {

    private static final MeasurementStore INSTANCE = new MeasurementStore();
    private static MonitorService monitorService;

    private MeasurementStore() {
    }

    public static MeasurementStore getInstance() {
        return INSTANCE;
    }

    /**
     * The monitoring of the running core, null while no core runs.
     */
    public static synchronized MonitorService getMonitorService() {
        CoreMediator core = CoreMediator.getInstance();
        if (core == null) {
            return null;
        }
        if (monitorService == null || monitorService.core != core) {
            monitorService = new MonitorService(core, new TestManager(CoreMediator.getContext()));
        }
        return monitorService;
    }

    /**
     * The stored speed-test results, oldest first.
     */
    public NetworkType[] getSpeedTestHistory() {
        return SpeedTestResultStore.getResults().toArray(new NetworkType[0]);
    }

    public void deleteSpeedTestHistory() {
        SpeedTestResultStore.deleteAll();
    }
}
