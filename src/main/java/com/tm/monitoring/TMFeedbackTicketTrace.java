/*
 * Keeps a list of feedback tickets, loads it from DataHelper on construction and writes it back
 * after each change. addEntry stores a ticket, keeping one per type by replacing an older one, and
 * sends it to the server. getTMFeedbackTickets drops tickets older than 24 hours before returning
 * the list. checkToResolveTicket marks open tickets of a type as resolved when the device is
 * within 1000 m of the ticket's position, then saves, sends a resolution message and notifies the
 * static listeners. The ticket list is static and every constructor call reloads it, so all
 * instances share the list of the latest one built.
 */
package com.tm.monitoring;

import android.location.Location;

import com.tm.util.DataHelper;
import com.tm.util.ServerHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TMFeedbackTicketTrace{

	private DataHelper mDbHelper;
	private static List<TMFeedbackTicket> sTickets;
	private static final Object mWarningLock = new Object();
	/**
	 * Callbacks run by onResolved; every access is guarded by mWarningLock.
	 */
	static final ArrayList<TMFeedbackTicketStateListener> mTMFeedbackTicketStateChangeListeners = new ArrayList<>();


	public TMFeedbackTicketTrace(DataHelper _dbHelper)
	{
		mDbHelper = _dbHelper;
		init();
	}

	private void init()
	{
		// Replaces the static list with a fresh one filled by DataHelper, discarding whatever an
		// earlier instance held.
		sTickets = new ArrayList<>();
		mDbHelper.getTMFeedbackTickets(sTickets);
	}

	public void addEntry(TMFeedbackTicket _ticket)
	{
		if(_ticket != null)
		{
			// Only the first stored ticket with the same type is replaced; any later ticket of
			// that type loaded from storage stays.
			boolean canReplace = false;
			int idx = 0;

			for(int i = 0;i<sTickets.size();i++)
			{
				TMFeedbackTicket ticket =  sTickets.get(i);
				if(ticket.getType() == _ticket.getType())
				{
					canReplace = true;
					idx = i;
					break;
				}
			}

			// The old ticket is removed and the new one appended, so the replacement moves to the
			// end of the list instead of taking the old slot.
			if(canReplace)
			{
				sTickets.remove(idx);
				sTickets.add(_ticket);
			}
			else sTickets.add(_ticket);

			// The whole list is persisted before the message is built, so storage already holds
			// the ticket when the send happens.
			mDbHelper.saveTMFeedbackTickets(sTickets);
			sendTicketToServer(_ticket);
		}
	}

	public void deleteEntries()
	{
		// Clears memory and storage together; listeners are not told.
		sTickets.clear();
		mDbHelper.deleteFeedbackTickets();
	}
	
	public List<TMFeedbackTicket> getTMFeedbackTickets()
	{
		// Pruning runs on every read, so callers only ever see tickets from the last 24 hours, and
		// any pruned list has already been saved.
		clearUpTrace();
		return sTickets;
	}

	private void clearUpTrace()
	{
		// 24*60*60*1000 = 86,400,000 ms; a ticket stamped exactly at the cutoff is kept because
		// the test below is >=.
		final long backlogTs = System.currentTimeMillis() - (24 * 60 * 60 * 1000);
		final List<TMFeedbackTicket> helper = new ArrayList<>();

		int currentTraceSize = sTickets.size();

		for (final TMFeedbackTicket ticket : sTickets)
		{
			if (ticket.getTimestamp() >= backlogTs)
			{
				helper.add(ticket);
			}
		}
		// Saves only when at least one ticket was dropped, and then swaps in a new list object, so
		// a list reference handed out earlier no longer sees later changes.
		if(currentTraceSize > helper.size())
		{
			sTickets = helper;
			mDbHelper.saveTMFeedbackTickets(sTickets);
		}
	}

	private void sendTicketToServer(TMFeedbackTicket _ticket)
	{
		// Produces e.g. IncidentTicket{ticket_id{..}type{..}comment{..}cellInfo{..}}, with the
		// ticket part before the cell part.
		final StringBuilder finalMsgBuilder = new StringBuilder();
		finalMsgBuilder.append("IncidentTicket{");
		appendTicketInfo(_ticket, finalMsgBuilder);
		appendCellInfo(_ticket, finalMsgBuilder);
		finalMsgBuilder.append("}");

		sendToServer(finalMsgBuilder);
		finalMsgBuilder.setLength(0);
	}

	private void appendCellInfo(TMFeedbackTicket _ticket, StringBuilder finalMsgBuilder) {
		finalMsgBuilder.append("cellInfo{");

		// Each cell part is appended only when non-null; location and signal strength go in as
		// they are, while connection state and the signal timestamp are wrapped in s{} and sT{}.
		if(_ticket.getCellLocation() != null )
		{
			finalMsgBuilder.append(_ticket.getCellLocation());
		}
		if(_ticket.getmobileConnectionState() != null)
		{
			finalMsgBuilder.append("s{").append(_ticket.getmobileConnectionState()).append("}");
		}
		if(_ticket.getCellSignalStrength() != null)
		{
			finalMsgBuilder.append(_ticket.getCellSignalStrength());
		}
		if(_ticket.getCellSignalStrengthTs() != null)
		{
			finalMsgBuilder.append("sT{").append(_ticket.getCellSignalStrengthTs()).append("}");
		}
		finalMsgBuilder.append("}");
	}

	private void appendTicketInfo(TMFeedbackTicket _ticket, StringBuilder finalMsgBuilder) {
		//ticket_id
		finalMsgBuilder.append("ticket_id{").append(_ticket.getTicket_ID()).append("}");

		//type
		finalMsgBuilder.append("type{").append(_ticket.getType()).append("}");

		//comment
		finalMsgBuilder.append("comment{").append(_ticket.getCommentEncoded()).append("}");
	}

	/**
	 * Unlike the message from addEntry, this one carries the ticket timestamp in begin{} and no
	 * cell info.
	 */
	public void sendCommentToServer(TMFeedbackTicket _ticket)
	{
		final StringBuilder finalMsgBuilder = new StringBuilder();
		finalMsgBuilder.append("IncidentTicket{")
				//ticket_id
				.append("ticket_id{").append(_ticket.getTicket_ID()).append("}")
				//type
				.append("type{").append(_ticket.getType()).append("}")
				//timestamp
				.append("begin{").append(_ticket.getTimestamp()).append("}")
				//comment
				.append("comment{").append(_ticket.getCommentEncoded()).append("}")
				.append("}");

		sendToServer(finalMsgBuilder);
		finalMsgBuilder.setLength(0);
	}

	/**
	 * Saves the whole list rather than just the given ticket, so the state change made on the
	 * ticket object inside the list is what gets persisted; the message stamps the current time as
	 * resolved{}.
	 */
	public void updateAndSendToServer(TMFeedbackTicket _ticket)
	{
		// save new state
		mDbHelper.saveTMFeedbackTickets(sTickets);

		final StringBuilder finalMsgBuilder = new StringBuilder();
		finalMsgBuilder.append("IncidentTicket{")
				//ticket_id
				.append("ticket_id{").append(_ticket.getTicket_ID()).append("}")
				//resolved
				.append("resolved{").append(System.currentTimeMillis()).append("}")
				.append("}");

		sendToServer(finalMsgBuilder);
		finalMsgBuilder.setLength(0);
	}

	private void sendToServer(StringBuilder _finalMsgBuilder) {
		StringBuilder message = new StringBuilder(50000);
		TMMonitor monitor = TMCoreMediator.getMonitor();
		// When a monitor exists, its pack_Speedtest output comes before the ticket text in the
		// same message.
		if(monitor != null)
		monitor.pack_Speedtest(message);
		message.append(_finalMsgBuilder);

		ServerHelper.sendToServer(message.toString(), 102, 1, 4);
	}

	public void checkToResolveTicket(int _type)
	{
		try {

			TMFeedbackTicket ticket;
			// Going through getTMFeedbackTickets prunes tickets older than 24 hours first, so
			// those are never resolved.
			sTickets = getTMFeedbackTickets();

			for (Object sTicket : sTickets) {
				ticket = (TMFeedbackTicket) sTicket;

				boolean locationMatches = locationMatches(ticket);

				// check if location of ticket matches current location
				// and if ticket type matches change ticket state
				// + no state change for already resolved tickets!
				// transmit ticket and listener
				if (ticket.getType() == _type && ticket.getState() == 0 && locationMatches)
				{
					// Only state 0 tickets reach this point, and the state is set before
					// updateAndSendToServer saves the list, so the stored copy shows the ticket as
					// resolved.
					ticket.setState(1);
					updateAndSendToServer(ticket);
					TMFeedbackTicketTrace.onResolved(ticket);
				}
			}
		} catch (Exception e)
		{
			// An exception ends the loop; tickets resolved before it stay resolved and saved.
			TMCoreMediator.onException(e);
		}
	}

	private boolean locationMatches(TMFeedbackTicket _ticket)
	{
			final Location latestLocation = TMCoreMediator.getLatestLocation();
			boolean locationMatches;

			// With no known location nothing matches, so no ticket resolves until a location is
			// available.
			if(latestLocation == null)
			{
				locationMatches = false;
			}
			else
			{
			final double lat = latestLocation.getLatitude();
			final double lon = latestLocation.getLongitude();
			// Both positions are truncated to whole millionths of a degree before the distance is
			// measured.
			final int latE6_helper_latest    = (int) (lat*1000000);
			final int lonE6_helper_latest    = (int) (lon*1000000);
			//
			final double lat_t = _ticket.getLat();
			final double lon_t = _ticket.getLon();
			final int latE6_helper_ticket    = (int) (lat_t*1000000);
			final int lonE6_helper_ticket    = (int) (lon_t*1000000);
			//

			float fRadBoundingBox = 1000.f;
			final float[] distance = new float[3];

			Location.distanceBetween(latE6_helper_latest/1E6, lonE6_helper_latest/1E6, latE6_helper_ticket/1E6, lonE6_helper_ticket/1E6, distance);

			// in meter
			int fMinDistance = (int)distance[0];
			// distance[0] is in metres and truncated to int, so 999.7 m becomes 999 and matches,
			// while 1000.4 m becomes 1000 and does not.
			locationMatches = fMinDistance < fRadBoundingBox;
			}

			return locationMatches;
	}
	
	// ---------------------------------- LISTENER ---------------------------------------------

	public static void addListener(final TMFeedbackTicketStateListener _listener)
	{
		synchronized (mWarningLock)
		{
			// A listener already in the list, by equals, is not added a second time.
			if (!mTMFeedbackTicketStateChangeListeners.contains(_listener)) mTMFeedbackTicketStateChangeListeners.add(_listener);
		}
	}

	public static void removeListener(final TMFeedbackTicketStateListener _listener)
	{
		synchronized (mWarningLock)
		{
			mTMFeedbackTicketStateChangeListeners.remove(_listener);
		}
	}

	public static void onResolved(final TMFeedbackTicket _ticket)
	{
		synchronized (mWarningLock)
		{
			// Listeners run on the caller's thread with the lock held, so add or remove calls from
			// other threads wait until every listener has been called.
			for (final TMFeedbackTicketStateListener listener : mTMFeedbackTicketStateChangeListeners)
			{
				listener.onResolved(_ticket);
			}
		}
	}


	// ---------------------------------- LISTENER ---------------------------------------------
}
