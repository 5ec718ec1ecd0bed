package com.tm.autotest;

/**
 * The log record of an automatic speed test: the common fields and the id of the speed test.
 */
class SpeedTestRecord extends CallRecordFormatter {

    String speedTestId = "";

    SpeedTestRecord(AutoTestTask task) {
        super(task);
    }

    @Override
    String toLogString() {
        return logBuilder().append("|").append(speedTestId).toString();
    }

    @Override
    String toStorageString() {
        return storageBuilder().append(";").append(speedTestId).toString();
    }
}
