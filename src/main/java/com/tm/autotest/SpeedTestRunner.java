package com.tm.autotest;

import android.support.annotation.NonNull;
import android.webkit.WebView;

import com.tm.monitoring.Monitor;
import com.tm.stlib.ROSTTaskResult;
import com.tm.stlib.ROSpeedTest;
import com.tm.stlib.ROSpeedTestListener;

/**
 * Runs an automatic speed test task: the app's speed test with all its steps, its result stored
 * by the speed test in the result store. The listener hears the start, each finished step as
 * progress, and the end or the cancel.
 */
class SpeedTestRunner extends TaskHandle implements ROSpeedTestListener {

    private ROSpeedTest test;
    private WebView webView;

    SpeedTestRunner(@NonNull AutoTestListener listener, @NonNull AutoTestTask task) {
        super(listener, task);
    }

    @Override
    public void run() {
        test = TestManager.buildSpeedTest(Monitor.getContext(), new SpeedTestConfig(), this);
        listener.onTaskStarted(task);
        if (!test.startSpeedtest()) {
            aborted(TaskState.TaskOutcome.RUN_CONDITION_FAILED);
        }
    }

    @Override
    void cancel() {
        if (test != null) {
            test.cancelSpeedtest();
        }
    }

    private void aborted(TaskState.TaskOutcome outcome) {
        task.outcome = outcome;
        listener.onTaskAborted(task);
    }

    @Override
    public void onSpeedtestServerRequestDidFinish() {
    }

    @Override
    public void onSpeedtestServerRequestDidStart() {
    }

    @Override
    public void onSpeedtestDidStart(String speedtestID) {
        if (task.record instanceof SpeedTestRecord) {
            ((SpeedTestRecord) task.record).speedTestId = speedtestID;
        }
    }

    @Override
    public void onSpeedtestTaskDidFinish(ROSpeedTest.TaskType taskType, ROSTTaskResult result) {
        listener.onTaskProgress(task);
    }

    @Override
    public void onSpeedtestDidFinish(String speedtestID) {
        task.outcome = TaskState.TaskOutcome.SUCCESS;
        listener.onTaskFinished(task);
    }

    @Override
    public void onSpeedtestDidCancel(String speedtestID, ROSpeedTest.CancelReason reason) {
        aborted(TaskState.TaskOutcome.EXTERNAL_TIMEOUT);
    }

    @Override
    public void onSpeedtestTaskDidStart(ROSpeedTest.TaskType taskType) {
    }

    @Override
    public void onSpeedtestTask(ROSpeedTest.TaskType taskType, double progress, double speed) {
    }

    @Override
    public WebView getWebView() {
        // the website step loads its page in a view of its own, shown nowhere
        if (webView == null) {
            webView = new WebView(Monitor.getContext());
        }
        return webView;
    }

    @Override
    public void onSpeedTestDidNotStart(SkipReason reason) {
        aborted(TaskState.TaskOutcome.RUN_CONDITION_FAILED);
    }
}
