package com.tm.autotest;

import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;

/**
 * Runs a data transmission task: its report, sent when the task's conditions hold.
 */
class DataTransmissionRunner extends TaskHandle {

    /**
     * Holds the report task while it waits for the server's answer.
     */
    private final ConditionalReportTask report;

    DataTransmissionRunner(@NonNull AutoTestListener listener, @NonNull AutoTestTask task) {
        super(listener, task);
        report = new ConditionalReportTask(listener, task);
        reference = new WeakReference<CallController>(report);
    }
}
