/*
 * Orders incident tickets by several comparators in turn: each pair goes through the listed
 * comparators in order and the first nonzero result decides, so later comparators only break ties
 * left by earlier ones.
 */
package com.tm.util.incident;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import com.tm.monitoring.feedback.IncidentTicket;

public class CompositeComparator implements Comparator{

    private List<Comparator<IncidentTicket>> comparators;


    @SafeVarargs
    public CompositeComparator(Comparator<IncidentTicket>... comparators) {
        this.comparators = Arrays.asList(comparators);
    }
    public int compareIncidents(IncidentTicket p1, IncidentTicket p2) {
        for (Comparator<IncidentTicket> comparator : comparators) {
            int result = comparator.compare(p1, p2);
            if (result != 0) {
                return result;
            }
        }
        // All comparators tied, or none were given, so the tickets count as equal.
        return 0;
    }


    @Override
    public int compare(Object o1, Object o2) {
        return compareIncidents((IncidentTicket)o1, (IncidentTicket)o2);
    }

}
