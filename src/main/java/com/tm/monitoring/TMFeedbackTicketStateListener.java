/*
 * Declares one callback, onResolved, which receives the affected feedback ticket.
 */
package com.tm.monitoring;

public interface TMFeedbackTicketStateListener {
    void onResolved(TMFeedbackTicket ticket);
}
