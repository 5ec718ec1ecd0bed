package com.tm.autotest;

import com.tm.location.GeoFence;
import com.tm.speedtest2.SpeedTestConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuration of a speed test started by the automatic test plan. The controller adds the
 * auto-test results to its report for these. As the plan of the {@link AutoTestController} it
 * also holds the plan's tasks and where and when they may run.
 */
public class AutoTestConfig extends SpeedTestConfig {

    final List<AutoTestTask> tasks = new ArrayList<>();
    boolean autoStart;
    /**
     * The tasks run one after the other instead of each on its own alarm.
     */
    boolean sequential;
    boolean wakeLockRequired;
    /**
     * Start and end of the period the plan may run in, wall-clock milliseconds; 0 for none.
     */
    long windowStart;
    long windowEnd;
    /**
     * The area the plan may run in; null for anywhere.
     */
    GeoFence.LocationArea locationArea;

    long getWindowEnd() {
        return windowEnd;
    }

    boolean isLocationRequired() {
        return locationArea != null;
    }

    /**
     * Makes the tasks ready for a new run of the plan.
     */
    void prepare() {
        for (AutoTestTask task : tasks) {
            task.started = false;
            task.finished = false;
            task.outcome = null;
        }
    }

    /**
     * Ends the plan's session: it does not start by itself again.
     */
    void activate() {
        autoStart = false;
    }

    /**
     * The longest a task may take from its alarm to its end, in milliseconds.
     */
    long getTimeout() {
        long timeout = 0L;
        for (AutoTestTask task : tasks) {
            timeout = Math.max(timeout, task.delay + Math.max(task.timeout, 0L) * 1000L);
        }
        return timeout;
    }

    /**
     * The plan's log message at its start: its tasks, in order.
     */
    CallRecordFormatter getEvents() {
        StringBuilder types = new StringBuilder();
        for (AutoTestTask task : tasks) {
            types.append(types.length() > 0 ? "," : "").append(task.type).append("#").append(task.id);
        }
        return new CallRecordFormatter("cfg", (sequential ? "sequential " : "parallel ") + types);
    }
}
