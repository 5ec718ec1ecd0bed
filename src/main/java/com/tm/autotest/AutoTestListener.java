package com.tm.autotest;

/**
 * Told how a task of the automatic tests goes.
 */
interface AutoTestListener {

    /**
     * The notices, as the controller hands them on to its own listeners.
     */
    enum EventType {
        TASK_STARTED, TASK_PROGRESS, TASK_FINISHED, TASK_ABORTED
    }

    void onTaskStarted(AutoTestTask task);

    void onTaskFinished(AutoTestTask task);

    void onTaskAborted(AutoTestTask task);

    void onTaskProgress(AutoTestTask task);

    /**
     * A failed task is aborted.
     */
    default void onTaskFailed(AutoTestTask task) {
        onTaskAborted(task);
    }

    /**
     * A change of the call's state is progress of its task.
     */
    default void onCallStateChanged(AutoTestTask task) {
        onTaskProgress(task);
    }
}
