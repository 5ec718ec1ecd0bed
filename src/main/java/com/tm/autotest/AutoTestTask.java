package com.tm.autotest;

/**
 * One task of the automatic tests: its configuration, the record of its run and how it ended.
 */
class AutoTestTask {

    long taskId;
    /**
     * The same number as taskId, under the name the {@link AutoTestController} uses.
     */
    long id;
    TaskState.TaskType type = TaskState.TaskType.UNDEFINED;
    CallConfig config;
    /**
     * What a data transmission task checks before it sends; null for no conditions.
     */
    TaskCondition condition;
    CallRecordFormatter record;
    /**
     * Milliseconds from the start of the plan, or from the end of the previous task in a
     * sequential plan, to the task's alarm.
     */
    long delay;
    /**
     * Seconds the task may run before the watchdog cancels it; -1 for no limit.
     */
    long timeout = -1;
    boolean wakeLockRequired;
    boolean started;
    boolean finished;
    TaskHandle handle;
    TaskState.TaskOutcome outcome;
    TaskState.RunCheck runCheck = TaskState.RunCheck.PASSED;

    AutoTestTask(long taskId, CallConfig config) {
        this.taskId = taskId;
        this.id = taskId;
        this.config = config;
    }

    /**
     * The broadcast action of the task's alarm, one for each task.
     */
    String getAction() {
        return "com.tm.autotest." + type + "." + id;
    }

    /**
     * Drops the runner of the ended run.
     */
    void release() {
        handle = null;
    }
}
