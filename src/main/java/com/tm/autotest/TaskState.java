package com.tm.autotest;

/**
 * States of a task of the automatic tests.
 */
final class TaskState {

    private TaskState() {
    }

    /**
     * Kinds of task of an automatic test plan.
     */
    enum TaskType {
        UNDEFINED, AUTOSPEEDTEST, CALLEVENT, DATA_TRANSMISSION_TASK
    }

    /**
     * Result of the check made before a task runs.
     */
    enum RunCheck {
        PASSED, FAILED_PERMISSION_REQUIRED, FAILED_REASON_BATTERY_LEVEL, FAILED_REASON_RADIO_OFF,
        FAILED_DATA_TRANS_NETWORK_TYPE, FAILED_DATA_TRANS_DELAY
    }

    /**
     * How a task ended; BLOCKED when a sequential task found another one still running.
     */
    enum TaskOutcome {
        SUCCESS, RUN_CONDITION_FAILED, INNER_EXCEPTION, EXTERNAL_TIMEOUT, BLOCKED
    }
}
