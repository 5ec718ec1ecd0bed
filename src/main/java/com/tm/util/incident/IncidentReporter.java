/*
 * Creates, stores and checks user incident tickets against the monitoring engine's trace recorder.
 * When the engine exists, its recorder is the storage and its ticket list is kept. Otherwise an
 * empty list is used, and save and update do nothing. getMissingTypes decides which incident types
 * can still be reported from service state, recent data activity, data connectivity and already
 * open tickets.
 */
package com.tm.util.incident;

import android.location.Location;
import android.telephony.ServiceState;
import android.text.TextUtils;

import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.TraceMonitor;
import com.tm.monitoring.feedback.IncidentManager;
import com.tm.monitoring.feedback.IncidentTicket;
import com.tm.system.ConnectivityUtil;

import java.util.ArrayList;
import java.util.List;

public class IncidentReporter {
	protected final String tag = "RO.IncidentReporter";
	private IncidentManager storage;
	private List<IncidentTicket> incidents;
		
	public IncidentReporter() {
		TraceMonitor te = CoreMediator.getEngine();
		if (te != null) {
			// engine could be null
			storage = te.getTraceRecorder();
			incidents = storage.getTickets();
		}
		if (incidents == null) {
			incidents = new ArrayList<>(0);
		}
		
	}

	public boolean hasIncidents() {
		return getMissingTypes().size() > 0;
	}

	/**
	 * The new ticket gets location, operator name and current time, but it is not stored until
	 * saveIncident is called.
	 */
	public IncidentTicket createIncident() {
		IncidentTicket ticket = new IncidentTicket();
		fillLocation(ticket);
		fillOperator(ticket);
		fillTime(ticket);
		return ticket;
	}
	
	public boolean hasRecentIncident(){
		boolean result = false;
		if (incidents != null && incidents.size() > 0) {
			// Only the last list element is checked; with a timestamp at 10:00, the result stays
			// true up to 11:00.
			IncidentTicket latest = incidents.get(incidents.size() - 1);
			long hour = 60 * 60 * 1000;
			long now = System.currentTimeMillis();
			result = now <= latest.getTimestamp() + hour;
		}
		return result;
	}

	public boolean hasOpenIncident(int type) {
		boolean result = false;
		// When storage is present, the tickets are read again from it rather than from the list
		// kept at construction.
		for (IncidentTicket ticket : storage != null ? storage.getTickets() : incidents) {
			if (ticket.getStatus() == 0 && ticket.getType() == type) {
				result = true;
				break;
			}
		}		
		return result;
	}
	
	private void fillLocation(IncidentTicket ticket) {
		Location location = CoreMediator.getLastLocation();
		if (location == null) {
			ticket.setLatitude(0);
			ticket.setLongitude(0);
		} else {
			ticket.setLatitude(location.getLatitude());
			ticket.setLongitude(location.getLongitude());
		}
	}

	private void fillTime(IncidentTicket ticket) {
		long time = System.currentTimeMillis();
		ticket.setTimestamp(time);
	}

	private void fillOperator(IncidentTicket ticket) {
		// The long operator name is preferred, then the numeric code. "N/A" remains when both are
		// empty or there is no service state.
		String sim = "N/A";
		ServiceState serviceState = CoreMediator.getInstance().getServiceState();
		if (serviceState != null) {
			String longName = serviceState.getOperatorAlphaLong();

			if (!TextUtils.isEmpty(longName)) {
				sim = longName;
			} else if (!TextUtils.isEmpty(serviceState.getOperatorNumeric())) {
				sim = serviceState.getOperatorNumeric();
			}
		}
		ticket.setSummary(sim);
	}

	// incident types: 0 no coverage, 1 no call, 2 bad voice, 3 no data connection
	public List<Integer> getMissingTypes() {
		// When out of service, only type 0 can be offered. In service, type 1 needs no recent
		// data, type 3 needs no data connection and type 2 is always offered. Any type is dropped
		// when an open ticket of that type exists.
		List<Integer> result = new ArrayList<>(4);
		if (!isInService()) {
			// No coverage excludes all other types
			if (!hasOpenIncident(0)) {
				result.add(0);
			}
		} else {
			if (!hasRecentData() && !hasOpenIncident(1)) {
				result.add(1);
			}
			if (!hasOpenIncident(2)) {
				result.add(2);
			}
			if (!ConnectivityUtil.isDataConnected() && !hasOpenIncident(3)) {
				result.add(3);
			}
		}
		return result;
	}

	private boolean isInService() {
		CoreMediator tm = CoreMediator.getInstance();
		ServiceState serviceState = tm.getServiceState();
		int state = -1;
		if (serviceState != null) {
			state = serviceState.getState();
		}
		// A missing service state gives -1, which counts as out of service.
		return state == ServiceState.STATE_IN_SERVICE;
	}

	private boolean hasRecentData() {
		CoreMediator tm = CoreMediator.getInstance();
		if (tm != null) {
			int symbol = tm.getLastCellType();
			long accessStateTime = tm.getLastCellId();
			long now = System.currentTimeMillis();
			if (accessStateTime > 0 && symbol > 0) {
				// The getLastCellId value is used as a millisecond time. It and the cell type must
				// both be positive, and the time must be within five minutes of now: 200000 ms ago
				// is recent, while 400000 ms ago is not.
				return symbol > 0 && Math.abs(now - accessStateTime) <= 300000L;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	public boolean saveIncident(IncidentTicket ticket) {
		boolean result = false;
		if (storage != null) {
			storage.addTicket(ticket);
		    result = true;
		}
		return result;
	}

	public void updateIncident(IncidentTicket ticket) {
		if (storage != null) {
			storage.reportResolved(ticket);
		}
	}

	public List<IncidentTicket> getIncidents() {
		return incidents;
	}
	
}
