/*
 * Orders incident tickets newest first: a later timestamp compares as smaller, so timestamps 5 and
 * 3 give -1 and the ticket at 5 sorts first.
 */
package com.tm.util.incident;

import java.util.Comparator;

import com.tm.monitoring.feedback.IncidentTicket;

public class TimestampComparator implements Comparator {
	@Override
	public int compare(Object t1, Object t2) {
		return compareTimestamps((IncidentTicket) t1, (IncidentTicket) t2);
    }

	public int compareTimestamps(IncidentTicket s1, IncidentTicket s2) {
	    if(s1.getTimestamp() < s2.getTimestamp()){
	    	return 1;
	    } else if(s1.getTimestamp() > s2.getTimestamp()){
	    	return -1;
	    } else {
	    	return 0;
	    }
    }
}
