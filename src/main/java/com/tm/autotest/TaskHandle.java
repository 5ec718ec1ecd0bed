package com.tm.autotest;

import java.lang.ref.WeakReference;

/**
 * Holds the controller that runs a task, so that the task can be cancelled.
 */
class TaskHandle {

    final AutoTestListener listener;
    final AutoTestTask task;
    WeakReference<CallController> reference;

    TaskHandle(AutoTestListener listener, AutoTestTask task) {
        this.listener = listener;
        this.task = task;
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
