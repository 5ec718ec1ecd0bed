/*
 * Orders incident tickets by status difference, putting status 0 before higher statuses; statuses
 * 0 and 1 compare as -1.
 */
package com.tm.util.incident;

import java.util.Comparator;

import com.tm.monitoring.feedback.IncidentTicket;

public class ResolvedComparator implements Comparator{
    @Override
    public int compare(Object t, Object t1) {
        return compareResolved((IncidentTicket) t, (IncidentTicket) t1);
    }

    public int compareResolved(IncidentTicket s1, IncidentTicket s2) {
        return s1.getStatus() - s2.getStatus();
    }

}
