/*
 * Keeps the incident tickets in memory and writes the whole list to the DataStore after each
 * change. Creation and resolution are reported by sending the engine trace with an IncidentTicket
 * subtag appended. addTicket replaces an open ticket of the same type. getTickets first drops
 * tickets older than 24 hours. resolveIncidents sets status 1 on open tickets of a type when the
 * last known location is within 1000 m, then reports and enqueues them. The list is static, so all
 * instances share it, and each constructor reloads it from storage.
 */
package com.tm.monitoring.feedback;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.TraceMonitor;
import com.tm.system.SystemInfo;
import com.tm.util.DataStore;
import com.tm.util.NetworkRequests;
import com.tm.util.ReportSettings;

import java.util.ArrayList;
import java.util.List;

public class IncidentManager {
    /**
     * Shared by every instance; each constructor swaps in a freshly loaded list.
     */
    private static List<IncidentTicket> tickets;
    private DataStore dataStore;

    public IncidentManager(@NonNull DataStore dataStore) {
        this.dataStore = dataStore;
        loadTickets();
    }

    private void loadTickets() {
        tickets = new ArrayList<>();
        dataStore.loadFeedbackTickets(tickets);
    }

    public void addTicket(@Nullable IncidentTicket ticket) {
        if (ticket == null) {
            return;
        }

        // Only the first open (status 0) ticket of the same type is replaced, and the new ticket
        // goes to the end, e.g. [A type 2 open, B type 3] plus C type 2 gives [B, C].
        boolean exists = false;
        int pos = 0;
        for (int i = 0; i < tickets.size(); i++) {
            IncidentTicket incidentTicket = tickets.get(i);

            if (incidentTicket.getType() == ticket.getType()) {
                if (incidentTicket.getStatus() == 0) {
                    exists = true;
                    pos = i;
                    break;
                }
            }
        }

        if (exists) {
            tickets.remove(pos);
            tickets.add(ticket);
        } else {
            tickets.add(ticket);
        }
        dataStore.saveFeedbackTickets(tickets);

        logIncidentTicket(ticket);
    }

    public void clearTickets() {
        // Clears both the shared list and the stored copy.
        tickets.clear();
        dataStore.deleteFeedbackTickets();
    }

    @NonNull
    public List<IncidentTicket> getTickets() {
        pruneOldTickets();
        return tickets;
    }

    private void pruneOldTickets() {
        // The cutoff is 86,400,000 ms before now; tickets stamped at or after it are kept.
        long timestamp = SystemInfo.getCurrentTimestamp() - 24 * 60 * 60 * 1000;
        List<IncidentTicket> filteredTickets = new ArrayList<>();
        int countBefore = tickets.size();
        for (IncidentTicket ticket : tickets) {
            if (ticket.getTimestamp() >= timestamp) {
                filteredTickets.add(ticket);
            }
        }

        // Storage is rewritten only when something was dropped; the list is replaced by a new
        // object, so a reference returned earlier keeps the stale entries.
        if (countBefore > filteredTickets.size()) {
            tickets = filteredTickets;
            dataStore.saveFeedbackTickets(tickets);
        }
    }

    private void logIncidentTicket(IncidentTicket ticket) {
        StringBuilder subtag = new StringBuilder();

        // Produces IncidentTicket{ticket_id{..}type{..}comment{..}cellInfo{..s{..}sig2{..}}}.
        subtag.append("IncidentTicket{");
        appendTicketFields(ticket, subtag);

        appendCellInfo(ticket, subtag);
        subtag.append("}");

        sendLog(subtag);
        subtag.setLength(0);
    }

    private void appendCellInfo(IncidentTicket ticket, StringBuilder subtag) {
        subtag.append("cellInfo").append("{");
        // Each part is appended only when non-null, but the cellInfo wrapper is always present,
        // even when empty.
        if(ticket.getCellInfo() != null){
            subtag.append(ticket.getCellInfo());
        }

        if(ticket.getServiceState() != null){
            subtag.append("s");
            subtag.append("{");
            subtag.append(ticket.getServiceState());
            subtag.append("}");
        }

        if(ticket.getSignalStrength() != null){
            subtag.append("sig2");
            subtag.append("{");
            subtag.append(ticket.getSignalStrength());
            subtag.append("}");
        }
        subtag.append("}");
    }

    private void appendTicketFields(IncidentTicket ticket, StringBuilder subtag) {
        subtag.append("ticket_id").append("{")
                .append(ticket.getTicketId())
                .append("}");
        subtag.append("type").append("{").append(ticket.getType()).append("}");

        // The comment is sent Base64-encoded rather than as typed.
        subtag.append("comment").append("{").append(ticket.getEncodedComment()).append("}");
    }

    public void reportResolved(IncidentTicket ticket) {
        // Persists the shared list, so a status change made on a ticket from that list before this
        // call is saved too.
        dataStore.saveFeedbackTickets(tickets);

        StringBuilder builder = new StringBuilder();
        builder.append("IncidentTicket").append("{");
        builder.append("ticket_id").append("{").append(ticket.getTicketId()).append("}");
        builder.append("resolved").append("{").append(SystemInfo.getCurrentTimestamp()).append("}");
        builder.append("}");

        sendLog(builder);
        builder.setLength(0);
    }

    private void sendLog(StringBuilder subtag) {
        // Engine trace text comes first and the subtag is appended after it; with no engine, only
        // the subtag is sent.
        StringBuilder cumulativeTraces = new StringBuilder(50000);
        TraceMonitor engine = CoreMediator.getEngine();
        if(engine != null) {
            engine.appendTrace(cumulativeTraces);
        }

        cumulativeTraces.append(subtag);

        // Sent asynchronously through the speedtest-incidents report settings with revision 1.
        ReportSettings ns = new ReportSettings().useSpeedtestIncidents();
        NetworkRequests.runAsync(ns.setSubtag(cumulativeTraces.toString()).setRevision(1));
    }


    public void resolveIncidents(int incidentType) {
        try {
            // getTickets prunes first, so tickets older than 24 hours are never resolved.
            List<IncidentTicket> tickets = getTickets();

            for (IncidentTicket ticket :
                    tickets) {
                boolean rangeOK = isWithinRange(ticket);
                if (ticket.getType() == incidentType) {
                    // Status is set before reportResolved so the saved list records it; an
                    // exception stops the loop for the remaining tickets and is only reported.
                    if (ticket.getStatus() == 0 && rangeOK) {
                        ticket.setStatus(1);
                        reportResolved(ticket);
                        IncidentManager.submitTicket(ticket);
                    }
                }
            }
        } catch (Exception e) {
            CoreMediator.reportException(e);
        }
    }

    /**
     * Returns false without a last location. Coordinates are truncated toward zero to six
     * decimals, and the metre distance is cast to int, so 999.7 m counts as in range and 1000.2 m
     * does not.
     */
    private boolean isWithinRange(IncidentTicket incidentTicket) {
        Location location = CoreMediator.getLastLocation();
        if(location == null) {
            return false;
        }

        double lastLocLat = location.getLatitude();
        double lastLocLon = location.getLongitude();
        double ticketLocLat = incidentTicket.getLatitude();
        double ticketLocLon = incidentTicket.getLongitude();
        final float[] results = new float[3];

        Location.distanceBetween((int) (lastLocLat * 1e6) / 1e6, (int) (lastLocLon * 1e6) / 1e6, (int) (ticketLocLat * 1e6) / 1e6, (int) (ticketLocLon * 1e6) / 1e6, results);

        return (int) results[0] < 1000;
    }

    /**
     * Hands the ticket to the core task queue.
     */
    public static void submitTicket(IncidentTicket ticket) {
        CoreMediator.getTaskQueue().enqueue(ticket);
    }
}
