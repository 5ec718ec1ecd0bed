package com.tm.autotest;

import com.tm.system.SystemInfo;
import com.tm.util.DateHelper;

/**
 * The log record of a task's run, or of a message about the tests under a tag.
 */
class CallRecordFormatter {

    long taskInitTime;
    private long id;
    /**
     * The type and id of the task that blocked this one, when a sequential task could not start.
     */
    TaskState.TaskType taskId;
    long numbers;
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
            id = task.taskId;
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
        builder.append("|").append(id).append("|").append(DateHelper.formatHexTime(taskInitTime));
        builder.append("|").append(outcome()).append("|").append(message);
        return builder;
    }

    /**
     * The fields common to every record, each after a ";".
     */
    StringBuilder storageBuilder() {
        StringBuilder builder = new StringBuilder(tag);
        builder.append(";").append(id).append(";").append(taskInitTime);
        builder.append(";").append(outcome()).append(";").append(message);
        return builder;
    }

    /**
     * Takes the task's state, as it started or ended, into the record.
     */
    void onStart(AutoTestTask task) {
        setTask(task);
    }

    String getDescription() {
        return taskId != null ? toLogString() + "|blocked by " + taskId + " " + numbers : toLogString();
    }

    String toLogString() {
        return logBuilder().toString();
    }

    String toStorageString() {
        return storageBuilder().toString();
    }
}
