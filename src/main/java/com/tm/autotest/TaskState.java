package com.tm.autotest;

/**
 * States of a task of the automatic tests.
 */
final class TaskState {

    private TaskState() {
    }

    /**
     * Result of the check made before a task runs.
     */
    enum RunCheck {
        PASSED, FAILED_PERMISSION_REQUIRED, FAILED_REASON_BATTERY_LEVEL
    }

    /**
     * How a task ended.
     */
    enum TaskOutcome {
        SUCCESS, RUN_CONDITION_FAILED, INNER_EXCEPTION, EXTERNAL_TIMEOUT
    }
}
