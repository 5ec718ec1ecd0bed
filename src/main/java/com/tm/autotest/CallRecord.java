/*
 * Extends the common record text with the called numbers, start and end battery levels and start
 * and end times, in a log form and a storage form.
 */
package com.tm.autotest;

import com.tm.util.DateHelper;

class CallRecord extends CallRecordFormatter {

    /**
     * Holds one empty entry by default; CallGenerator replaces it with the test's numbers.
     */
    String[] numbers = {""};

    /**
     * -1 marks a value not yet recorded; startOutgoingCall and endCall fill these in.
     */
    int startBattery = -1;
    int endBattery = -1;
    long startTime = -1;
    long endTime = -1;

    CallRecord(AutoTestTask task) {
        super(task);
    }

    @Override
    void setTask(AutoTestTask task) {
        super.setTask(task);
    }

    //region Log/Save

    @Override String toLogString() {
        StringBuilder builder = logBuilder();
        // Each number adds its own field, so the field count grows with the number of numbers;
        // {"1","2"} adds "|1|2".
        for (String tmp : numbers) {
            builder.append("|").append(tmp);
        }
        // Times are written in hex here but raw in toStorageString.
        builder.append("|").append(startBattery).append("|").append(endBattery).append("|").append(DateHelper.formatHexTime(startTime)).append("|")
                .append(DateHelper.formatHexTime(endTime));
        return builder.toString();
    }

    @Override String toStorageString() {
        StringBuilder builder = storageBuilder();

        for (String tmp : numbers) {
            builder.append(";").append(tmp);
        }
        // Numbers and battery levels are separated by ";" and the two times by "|".
        builder.append(";").append(startBattery).append(";").append(endBattery).append("|").append(startTime).append("|").append(endTime);
        return builder.toString();
    }

    //endregion

}
