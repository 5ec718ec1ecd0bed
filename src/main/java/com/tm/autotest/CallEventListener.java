package com.tm.autotest;

import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.TraceMonitor;

/**
 * Adds the events of the automatic calls to the engine's auto-test log, beside the call events
 * that the call monitoring adds.
 */
class CallEventListener {

    void onEvent(AutoTestEvent event) {
        TraceMonitor engine = CoreMediator.getEngine();
        if (engine != null && engine.getAutoTest() != null) {
            engine.getAutoTest().addEvent(event);
        }
    }
}
