/*
 * Receives an incident ticket through a single onTicket call.
 */
package com.tm.monitoring.feedback;

public interface IncidentTicketListener {
    void onTicket(IncidentTicket ticket);
}
