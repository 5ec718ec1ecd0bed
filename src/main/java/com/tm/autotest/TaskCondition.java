package com.tm.autotest;

/**
 * What a data transmission task of the automatic tests checks before it sends its report, and
 * where it sends it. -1 stands for no requirement.
 */
class TaskCondition {

    /**
     * The server the report goes to; null for the app's report server.
     */
    String url;
    int[] excludedNetworkTypes = new int[0];
    long minTransmissionInterval = -1L;
    int networkGroup = -1;
    int networkType = -1;
    int minBatteryLevel = -1;

    String getUrl() {
        return url;
    }

    int[] getExcludedNetworkTypes() {
        return excludedNetworkTypes;
    }

    long getMinTransmissionInterval() {
        return minTransmissionInterval;
    }

    int getNetworkGroup() {
        return networkGroup;
    }

    int getNetworkType() {
        return networkType;
    }

    int getMinBatteryLevel() {
        return minBatteryLevel;
    }
}
