package com.tm.traffic;

/**
 * A source of the device's total received and sent bytes.
 */
public interface TrafficMonitor {

    long getRxBytes();

    long getTxBytes();
}
