package com.tm.autotest;

/**
 * The steps of an automatic speed test, numbered from 1; {@link TestTask#currentStep} is an index
 * into {@link #values()}.
 */
public final class TaskStep {

    public static final int DOWNLOAD = 1;
    public static final int UPLOAD = 2;
    public static final int PING_ICMP = 3;
    public static final int PING_HTTP = 4;
    public static final int WEBSITE = 5;
    public static final int VIDEO = 6;

    private TaskStep() {
    }

    public static int[] values() {
        return new int[]{DOWNLOAD, UPLOAD, PING_ICMP, PING_HTTP, WEBSITE, VIDEO};
    }
}
