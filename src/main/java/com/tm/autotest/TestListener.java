package com.tm.autotest;

/**
 * Told by the {@link TestManager} how each run of a task of its plan goes.
 */
public interface TestListener {

    void onTestStarted(TestTask task);

    void onTestFinished(TestTask task);

    void onTestFailed(TestTask task);

    void onTestCancelled(TestTask task);
}
