package com.tm.autotest;

/**
 * Told how a task of the automatic tests goes.
 */
interface AutoTestListener {

    void onTaskStarted(AutoTestTask task);

    void onTaskFinished(AutoTestTask task);

    void onTaskFailed(AutoTestTask task);

    void onCallStateChanged(AutoTestTask task);
}
