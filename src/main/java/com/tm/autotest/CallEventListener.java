package com.tm.autotest;

import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.TraceMonitor;

/**
 * Adds the events of the automatic calls to the engine's auto-test log, beside the call events
 * that the call monitoring adds.
 */
class CallEventListener {

    /**
     * The plan whose runs are logged.
     */
    AutoTestConfig config;

    /**
     * Adds a task's record, or a message about the plan, in its log form.
     */
    void log(CallRecordFormatter record) {
        onEvent(new AutoTestEvent(AutoTestEvent.EventType.UNDEFINED, record.taskInitTime, record.toLogString(), null));
    }

    void onEvent(AutoTestEvent event) {
        TraceMonitor engine = CoreMediator.getEngine();
        if (engine != null && engine.getAutoTest() != null) {
            engine.getAutoTest().addEvent(event);
        }
    }
}
