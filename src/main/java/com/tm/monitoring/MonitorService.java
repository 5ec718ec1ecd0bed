package com.tm.monitoring;

import com.tm.autotest.TestManager;

/**
 * The engineering side of the running monitoring: it holds the test manager that runs the test
 * plans of the engineering screens, one for each start of the core.
 */
public class MonitorService {

    final CoreMediator core;
    private final TestManager testManager;

    MonitorService(CoreMediator core, TestManager testManager) {
        this.core = core;
        this.testManager = testManager;
    }

    public TestManager getTestManager() {
        return testManager;
    }
}
