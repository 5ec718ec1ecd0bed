package com.tm.monitoring;

/**
 * A part of the monitoring that writes its own records into the report.
 */
public interface MonitoringModule {

    String getName();

    /**
     * The version of the record format, e.g. v{4}.
     */
    String getVersion();

    Reporter getReporter();
}
