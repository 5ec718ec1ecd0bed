/*
 * Watches a task in the background and, once its timeout passes without cancellation, cancels the
 * task's handle, marks it EXTERNAL_TIMEOUT and notifies the listener.
 */
package com.tm.autotest;

import android.os.AsyncTask;

import com.tm.monitoring.CoreMediator;
import com.tm.system.SystemInfo;

class CallTimeoutTask extends AsyncTask {

    private AutoTestListener listener;
    private AutoTestTask task;

    CallTimeoutTask(AutoTestListener listener, AutoTestTask task) {
        this.listener = listener;
        this.task = task;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        try {
            // -1 turns the timeout off.
            if (task.timeout == -1) {
                return null;
            }
            // The deadline is the current counter value plus timeout × 1000; a timeout of 60 adds
            // 60000.
            long endTest = SystemInfo.getStatsCounterD() + task.timeout * 1000L;
            // Does nothing unless the deadline is positive.
            if (endTest > 0) {
                // Polls every 500 ms, so the timeout can act up to about 500 ms late; cancelling
                // this AsyncTask ends the wait and leaves the task alone.
                while (SystemInfo.getStatsCounterD() < endTest && !isCancelled()) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        //ignored
                    }
                }
                if (isCancelled()) {
                    return null;
                }

                TaskHandle handle = task.handle;
                // Without a handle, neither the outcome nor the listener changes.
                if (handle != null) {
                    handle.cancel();
                    task.outcome = TaskState.TaskOutcome.EXTERNAL_TIMEOUT;
                    if (listener != null) {
                        listener.onTaskFailed(task);
                    }
                }
            }
        } catch (Exception e) {
            CoreMediator.reportException(e);
        }

        return null;
    }
}
