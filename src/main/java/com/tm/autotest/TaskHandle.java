package com.tm.autotest;

import java.lang.ref.WeakReference;

/**
 * Holds the controller that runs a task, so that the task can be run on the controller's executor
 * and cancelled.
 */
class TaskHandle implements Runnable {

    final AutoTestListener listener;
    final AutoTestTask task;
    WeakReference<CallController> reference;

    TaskHandle(AutoTestListener listener, AutoTestTask task) {
        this.listener = listener;
        this.task = task;
    }

    @Override
    public void run() {
        CallController controller = reference != null ? reference.get() : null;
        if (controller != null) {
            controller.execute();
        }
    }

    /**
     * Ends the call under way and stops following the phone state.
     */
    void cancel() {
        CallController controller = reference != null ? reference.get() : null;
        if (controller != null) {
            controller.stopCall();
            controller.stopListening();
        }
    }
}
