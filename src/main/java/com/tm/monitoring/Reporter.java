package com.tm.monitoring;

/**
 * Builds the record that a monitoring module adds to the report.
 */
public interface Reporter {

    StringBuilder buildReport();
}
