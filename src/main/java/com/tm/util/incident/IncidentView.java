/*
 * Callback contract through which incident loading shows records or, on error or failure, calls
 * readTitle.
 */
package com.tm.util.incident;

import com.tm.monitoring.feedback.IncidentTicket;
import com.tm.ui.MetricRecord;

import java.util.List;

public interface IncidentView {

    void showIncidents(List<MetricRecord> incidents);

    void readTitle();

    void onIncidentSelected(IncidentTicket ticket);

    void onIncidentAdded(IncidentTicket ticket);
}
