package com.tm.autotest;

/**
 * One task of the automatic tests: its configuration, the record of its run and how it ended.
 */
class AutoTestTask {

    long taskId;
    CallConfig config;
    CallRecordFormatter record;
    /**
     * Seconds the task may run before the watchdog cancels it; -1 for no limit.
     */
    long timeout = -1;
    TaskHandle handle;
    TaskState.TaskOutcome outcome;
    TaskState.RunCheck runCheck = TaskState.RunCheck.PASSED;

    AutoTestTask(long taskId, CallConfig config) {
        this.taskId = taskId;
        this.config = config;
    }
}
