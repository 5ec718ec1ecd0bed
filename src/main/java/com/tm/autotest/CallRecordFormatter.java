package com.tm.autotest;

import com.tm.system.SystemInfo;
import com.tm.util.DateHelper;

/**
 * The log record of a task's run, or of a message about the tests under a tag.
 */
class CallRecordFormatter {

    long taskInitTime;
    private long taskId;
    private String tag = "";
    private String message = "";
    private AutoTestTask task;

    CallRecordFormatter(AutoTestTask task) {
        taskInitTime = SystemInfo.getCurrentTimestamp();
        setTask(task);
    }

    CallRecordFormatter(String tag, String message) {
        taskInitTime = SystemInfo.getCurrentTimestamp();
        this.tag = tag;
        this.message = message;
    }

    void setTask(AutoTestTask task) {
        this.task = task;
        if (task != null) {
            taskId = task.taskId;
        }
    }

    private int outcome() {
        return task != null && task.outcome != null ? task.outcome.ordinal() : -1;
    }

    /**
     * The fields common to every record, each after a "|", the time in hex.
     */
    StringBuilder logBuilder() {
        StringBuilder builder = new StringBuilder(tag);
        builder.append("|").append(taskId).append("|").append(DateHelper.formatHexTime(taskInitTime));
        builder.append("|").append(outcome()).append("|").append(message);
        return builder;
    }

    /**
     * The fields common to every record, each after a ";".
     */
    StringBuilder storageBuilder() {
        StringBuilder builder = new StringBuilder(tag);
        builder.append(";").append(taskId).append(";").append(taskInitTime);
        builder.append(";").append(outcome()).append(";").append(message);
        return builder;
    }

    String toLogString() {
        return logBuilder().toString();
    }

    String toStorageString() {
        return storageBuilder().toString();
    }
}
