/*
 * Holds one feedback ticket: its ID, timestamp, position, type, comment, occurrence count,
 * provider, resolution state and a snapshot of the cell state. The constructor builds the ID and
 * then pulls cell location, service state, signal strength and its timestamp from the core
 * mediator and monitor. Any part that cannot be read is left null. The comment can be
 * Base64-encoded and decoded as UTF-8.
 */
package com.tm.monitoring;

import android.content.Context;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.tm.util.MessageEncoder;
import com.tm.util.MessageWriter;
import com.tm.util.ToolsApi;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 *
 * Container for the feedback data of a ticket.
 */

public class TMFeedbackTicket {

	/**
	 * Built by the constructor as the device key, "#" and the creation time in milliseconds.
	 */
	String			ticket_ID;

	long				timestamp;

	/**
	 * Coordinates of the location
	 */
	double			lat;
	double			lon;
	double			binLat;
	double			binLon;

	/**
	 * Type of ticket
	 */
	int				type;

	/**
	 * Comment on the ticket
	 */
	String			comment;
    HashMap<Long, String>			comments;

	int				count; 	// number of occurrences
	long			lastOccurrence;
	String			provider;
	String			providerName;
	CharSequence			cellSignalStrength;
	/**
	 * Null when no monitor was available at creation.
	 */
	Long			cellSignalStrengthTs;

	/**
	 * Holds a ServiceState.getState() value; null when there was no monitor or no latest service
	 * state.
	 */
	Integer  	mobileConnectionState;
	String 		cellLocation;

	int state;
	//0: not resolved
	//1: resolved

	public static final int TM_FEEDBACK_TICKET_TYPE_NO_COVERAGE = 0;
	public static final int TM_FEEDBACK_TICKET_TYPE_VOICE_CALL_NOT_INIT = 1;
	public static final int TM_FEEDBACK_TICKET_TYPE_VOICE_CALL_BAD_QUALITY = 2;
	public static final int TM_FEEDBACK_TICKET_TYPE_NO_DATA_CONNECTION = 3;

	public static final int TM_FEEDBACK_TICKET_STATE_NOT_RESOLVED = 0;
	public static final int TM_FEEDBACK_TICKET_STATE_RESOLVED = 1;

	/**
	 * Constructor
	 */
	public TMFeedbackTicket() {
		// Two tickets created on one device within the same millisecond get the same ID.
		ticket_ID = MessageEncoder.getDeviceKey64() + "#" + System.currentTimeMillis();
		// The cell state is captured once, at construction, through the mediator's app context.
		setCellInfo_intern();
	}

	public String getTicket_ID() {
		return ticket_ID;
	}

	public void setTicket_ID(String _ticket_ID) {
		this.ticket_ID = _ticket_ID;
	}

	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long _timestamp) {
		timestamp = _timestamp;
	}

	/**
	 * @return latitude
	 */
	public Double getLat() {
		// The primitive is autoboxed, so this never returns null; an unset latitude reads as 0.0.
		return lat;
	}
	public void setLat(double _lat) {
		lat = _lat;
	}

	/**
	 * @return longitude
	 */
	public Double getLon() {
		return lon;
	}
	public void setLon(double _lon) {
		lon = _lon;
	}

	/**
	 * @return type of ticket
	 */
	public int getType() {
		return type;
	}
	public void setType(int _type) {
		this.type = _type;
	}

	/**
	 *
	 * @return comment on the ticket (optional data)
	 */
	public String getComment() {
		return comment;
	}

	public void setComment(String _comment) {
		comment = _comment;
	}

	public String getCommentEncoded() {
		// The comment must be non-null; only an encoding failure is caught, and that yields "".
		return encodeBase64(comment);
	}

	public String getCommentDecoded() {
		// Expects the comment to already hold Base64 text, for example as produced by
		// getCommentEncoded.
		return decodeBase64(comment);
	}

	/**
	 * 0: not resolved
	 * 1: resolved
	 */
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}

	public String getProvider() {
		return provider;
	}
	public void setProvider(String _provider) {
		provider = _provider;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int _count) {
		this.count = _count;
	}

	public long getLastOccurrence() {
		return lastOccurrence;
	}

	public void setLastOccurrence(long _lastOccurrence) {
		lastOccurrence = _lastOccurrence;
	}

	public String getProviderName() {
		return providerName;
	}

	public void setProviderName(String _providerName) {
		this.providerName = _providerName;
	}

	public double getBinLat() {
		return binLat;
	}

	public void setBinLat(double _binLat) {
		binLat = _binLat;
	}

	public double getBinLon() {
		return binLon;
	}

	public void setBinLon(double _binLon) {
		binLon = _binLon;
	}

    public void setComments(HashMap<Long, String> _comments) {
        comments = _comments;
    }

    public HashMap<Long, String> getComments() {
        return comments;
    }

	/**
	 * Encodes a string to Base64.
	 */
	private String encodeBase64(String _commentDecoded) {

		try {
			return Base64.encodeToString(_commentDecoded.getBytes("utf-8"),Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			TMCoreMediator.onException(e);
			return "";
		}
	}

	/**
	 * Decodes a string from Base64.
	 */
	public static String decodeBase64(String _commentEncoded) {

		try {
			// Base64 bytes are decoded and read as UTF-8, which reverses encodeBase64.
			return new String(Base64.decode(_commentEncoded.getBytes("utf-8"),Base64.NO_WRAP), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			TMCoreMediator.onException(e);
			return "";
		}
	}

	private void setCellInfo_intern() {

		// Each step reads its source on its own, so a missing monitor leaves only the
		// monitor-based fields null.
		Context context = TMCoreMediator.getAppContext();
		setCellLocation_intern(context);
		setServiceState_intern();

		setCellSignalStrengthTs_intern();
		setCellSignalStrength_intern(context);
	}

	/**
	 * Stores the state of the latest <code>ServiceState</code> (mobile connection state).
	 **/
	private void setServiceState_intern() {
		TMMonitor monitor = TMCoreMediator.getMonitor();
		if (monitor != null) {
			ServiceState serviceState = monitor.getLatestServiceState();
			if (serviceState != null) {
				this.mobileConnectionState = serviceState.getState();
			}
		}
	}

	private void setCellSignalStrengthTs_intern() {
		TMMonitor monitor = TMCoreMediator.getMonitor();
		if (monitor != null) {
			this.cellSignalStrengthTs = monitor.getTimestampLastSignalStrength() ;
		}
	}

	/**
	 * Stores the cell signal strength of the provider.
	 */
	private void setCellSignalStrength_intern(Context _context) {
		TMMonitor monitor = TMCoreMediator.getMonitor();
		if (monitor != null) {
			SignalStrength _sigStrength = monitor.getLastSignalStrength();

			int _networkType = ToolsApi.getNetworkType(_context);
			// The raw signal is formatted for the network type current at creation time.
			this.cellSignalStrength = ToolsApi.getSignalStrength2(_sigStrength, _networkType);
		}
	}

	/**
	 * Stores the current mobile cell location (Cell ID / lac) as server string.
	 */
	private void setCellLocation_intern(Context _context) {
		TelephonyManager telephonyManager;
		try {
			telephonyManager = (TelephonyManager) _context.getSystemService(android.content.Context.TELEPHONY_SERVICE);
			if (telephonyManager != null) {
				this.cellLocation = MessageWriter.CellLocation2ServerString(TMCoreMediator.getCellLocation(telephonyManager), true);
			}
		} catch (Exception e) {
			// Failures are reported instead of thrown, so the constructor still finishes, with
			// cellLocation left null.
			TMCoreMediator.onException(e);
		}
	}

	public Integer getmobileConnectionState() {
		return mobileConnectionState;
	}

	public void setmobileConnectionState(Integer mobileConnectionState) {
		this.mobileConnectionState = mobileConnectionState;
	}

	public String getCellLocation() {
		return cellLocation;
	}

	public void setCellLocation(String cellLocation) {
		this.cellLocation = cellLocation;
	}

	public CharSequence getCellSignalStrength() {
		return cellSignalStrength;
	}

	public void setCellSignalStrength(CharSequence cellSignalStrength) {
		this.cellSignalStrength = cellSignalStrength;
	}

	public Long getCellSignalStrengthTs() {
		return cellSignalStrengthTs;
	}

	public void setCellSignalStrengthTs(Long cellSignalStrengthTs) {
		this.cellSignalStrengthTs = cellSignalStrengthTs;
	}
}
