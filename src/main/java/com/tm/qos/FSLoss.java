/*
 * Logs network-service incidents as text tickets, driven by the service-state and cell-location
 * callbacks below. onCellLocationChanged keeps the last valid cell, its MCC/MNC and roaming flag.
 * onServiceStateChanged turns state transitions into tickets that go into the shared Storage
 * buffer. Some tickets are finished at once; others are finished ten seconds later in
 * handleMessage, which adds the cell data read at that time. When service comes back after more
 * than two minutes, the buffer is stored under the "Ser" tag and cleared; a shorter outage throws
 * the buffer away.
 */
package com.tm.qos;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.CellLocation;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMMessage;
import com.tm.util.CellLocationContainer;
import com.tm.util.Tools;
import com.tm.wifi.Dataset;

public class FSLoss
	implements TMMessage, Handler.Callback
{
	private static final String TAG = "RO.FSLoss";
	
	private static final int APPEND_CELL = 1;
	private static final int APPEND_CELL_AND_FLUSH = 2;
	
	/**
	 * Marker value outside the ServiceState constants, used while the SIM is not ready, so that no
	 * ticket comes from the first state seen after the SIM becomes ready.
	 */
	private static final int INIT_STATE = -1;
	private static final long INCIDENT_TICKET_DURATION_MS = 3 * 60000;
	/**
	 * An outage must last longer than this (120000 ms) for its buffered tickets to be kept and
	 * flushed.
	 */
	private static final long TICKET_DURATION_MS = 2 * 60000;
	
	private final String header = "v{1}";
	
	private final TelephonyManager mTm;
	private final Dataset mWifi;
	
	// mlast_timeStamp is based on SystemClock.elapsedRealtime(),
	// lastcell_timestamp on System.currentTimeMillis()
	private long lastcell_timestamp, FSLoss_timestamp, mlast_timeStamp;
	
	/**
	 * Updated only together with an accepted cell, so it is null in any ticket written before the
	 * first valid location arrives.
	 */
	private String mccmnc;
	private boolean roaming;
	
	/**
	 * Starts at 0, which equals ServiceState.STATE_IN_SERVICE, so the first callback with a ready
	 * SIM is judged as if service had been present before.
	 */
	int mlast_ServiceState;
	private Handler mHandler;
	private CellLocationContainer lastcell;
	/**
	 * Holds tickets for the current incident until a long outage ends, when it is stored, or a
	 * short one ends, when it is cleared.
	 */
	private StringBuilder Storage;
	
	public FSLoss(Dataset _wifi)
	{
		mTm =
			(TelephonyManager)TMCoreMediator.getAppContext().getSystemService(
				Context.TELEPHONY_SERVICE);
		mWifi = _wifi;
		mHandler = new Handler(this);
		Storage = new StringBuilder(1000);
		lastcell = new CellLocationContainer();
	}
	
	/**
	 * Appends a ticket with the current time, the last known cell and
	 * the wifi environment. Timestamps are encoded using Tools.timeToHex().
	 **/
	private void addTicket(StringBuilder _storage, String _tag)
	{
		// Produces tag{dt{time}c{mccmnc|roaming|celltime|cell|networktype}wifi}, where wifi is
		// left out when getSummary() returns null.
		_storage.append(_tag + "{");
		_storage.append("dt{" + Tools.timeToHex(System.currentTimeMillis()) +
			"}");
		
		_storage.append("c{");
		_storage.append(mccmnc + "|");
		
		if (roaming)
			_storage.append("1|");
		else
			_storage.append("0|");
		
		_storage.append(Tools.timeToHex(lastcell_timestamp) + "|");
		_storage.append(lastcell.toString() + "|");
		_storage.append(String.valueOf(mTm.getNetworkType()));
		_storage.append("}");
		
		// Wifi Environment
		StringBuilder wifiscan = mWifi.getSummary();
		if (wifiscan != null)
			_storage.append(wifiscan);
		
		_storage.append("}");
	}
	
	/**
	 * Writes only the head of a ticket now; the cell block and the closing brace are added in
	 * handleMessage, and _flush reaches it as arg1 (1 or 0).
	 */
	private void addTicket_delayed(String _tag, boolean _flush)
	{
		StringBuilder storage = new StringBuilder();
		storage.append(_tag + "{");
		storage.append("dt{" + Tools.timeToHex(System.currentTimeMillis()) +
			"}");
		
		// Wifi Environment
		StringBuilder wifiscan = mWifi.getSummary();
		if (wifiscan != null)
			storage.append(wifiscan);

		int i = 0;
		if (_flush)
			i = 1;

		// The cell information is appended later in handleMessage()
		Message msg = Message.obtain(mHandler, APPEND_CELL, i, 0, storage);
		// The cell fields are read when the message runs, so the ticket shows whatever
		// onCellLocationChanged stored during these 10000 ms. Messages with the same delay run in
		// the order they were sent, so a pending LNS is appended before a later FS flush.
		mHandler.sendMessageDelayed(msg, 10000);
	}
	
	/**
	 * Creates tickets on service state transitions. Mccmnc, cell location
	 * and network type are added to the storage string.
	 * Timestamps are encoded using the timeToHex() helper function.
	 * */
	public void onServiceStateChanged(ServiceState _serviceState)
	{
		// Without a ready SIM no ticket is written and the previous state is forgotten.
		if (mTm.getSimState() != TelephonyManager.SIM_STATE_READY)
			mlast_ServiceState = INIT_STATE;
		else
		{
			if (_serviceState.getState() == ServiceState.STATE_OUT_OF_SERVICE &&
				mlast_ServiceState == ServiceState.STATE_IN_SERVICE)
			{
				// Outage timer starts when in-service is lost; the change from emergency-only to
				// out-of-service below does not restart it.
				mlast_timeStamp = SystemClock.elapsedRealtime();
				addTicket(Storage, "FSL");
			}
			else if (_serviceState.getState() == ServiceState.STATE_EMERGENCY_ONLY &&
				mlast_ServiceState == ServiceState.STATE_OUT_OF_SERVICE)
			{
				addTicket_delayed("LNS", false);
			}
			else if (_serviceState.getState() == ServiceState.STATE_OUT_OF_SERVICE &&
				mlast_ServiceState == ServiceState.STATE_EMERGENCY_ONLY)
			{
				addTicket(Storage, "FSL");
			}
			else if (_serviceState.getState() == ServiceState.STATE_EMERGENCY_ONLY &&
				mlast_ServiceState == ServiceState.STATE_IN_SERVICE)
			{
				addTicket(Storage, "LNS");
				mlast_timeStamp = SystemClock.elapsedRealtime();
			}
			else if (_serviceState.getState() == ServiceState.STATE_IN_SERVICE &&
				(mlast_ServiceState == ServiceState.STATE_OUT_OF_SERVICE ||
					mlast_ServiceState == ServiceState.STATE_EMERGENCY_ONLY))
			{
				// Example: an outage of 90 s gives 90000 < 120000, so the pending cell appends are
				// cancelled and the incident's tickets are dropped; after 150 s an FS ticket is
				// queued that flushes the whole buffer.
				if ((SystemClock.elapsedRealtime() - mlast_timeStamp) > TICKET_DURATION_MS)
					addTicket_delayed("FS", true);
				else
				{
					mHandler.removeMessages(APPEND_CELL);
					Storage.delete(0, Storage.length());
				}
			}
			else if (mlast_ServiceState == INIT_STATE &&
				_serviceState.getState() != ServiceState.STATE_IN_SERVICE)
			{
				// The SIM became ready during an outage: the outage is measured from now.
				mlast_timeStamp = SystemClock.elapsedRealtime();
			}
			// Saved after every branch, including repeated states and transitions that write no
			// ticket.
			mlast_ServiceState = _serviceState.getState();
		}
	}
	
	/**
	 * Store the current cell location in the 'lastcell' object.
	 * */
	public void onCellLocationChanged(CellLocation _location,
		String _mccmnc, boolean _roaming)
	{
		// Only register non-null locations
		if (_location != null &&
			_location instanceof GsmCellLocation)
		{
			final GsmCellLocation cell = (GsmCellLocation)_location;
			// GSM cells whose CID and LAC are both zero or negative (unknown values) are ignored,
			// so the last real cell stays in lastcell.
			if (cell.getCid() > 0 || cell.getLac() > 0)
			{
				lastcell.setCellLocation(cell);
				mccmnc = _mccmnc;
				roaming = _roaming;
				lastcell_timestamp = System.currentTimeMillis();
			}
		}
		else if (_location != null &&
			_location instanceof CdmaCellLocation)
		{
			CdmaCellLocation cell = (CdmaCellLocation)_location;
			// A CDMA location counts only if at least one of its three ids is positive. Other
			// CellLocation types are ignored.
			if (cell.getBaseStationId() > 0 ||
				cell.getNetworkId() > 0 ||
				cell.getSystemId() > 0)
			{
				lastcell.setCellLocation(cell);
				mccmnc = _mccmnc;
				roaming = _roaming;
				lastcell_timestamp = System.currentTimeMillis();
			}
		}
	}
	
	@Override
	public String getTag()
	{
		// Key under which the flushed buffer is stored.
		return "Ser";
	}
	
	@Override
	public String getHeader()
	{
		return header;
	}
	
	@Override
	public CallBack getCallBack()
	{
		return null;
	}
	
	@Override
	public boolean handleMessage(Message msg)
	{
		switch (msg.what)
		{
		case APPEND_CELL:
			StringBuilder temp = (StringBuilder)msg.obj;
			temp.append("c{");
			temp.append(mccmnc + "|");
			if (roaming)
				temp.append("1|");
			else
				temp.append("0|");
			
			temp.append(Tools.timeToHex(lastcell_timestamp) + "|");
			temp.append(lastcell.toString() + "|");
			temp.append(String.valueOf(mTm.getNetworkType()));
			temp.append("}");
			
			// Closes the ticket that addTicket_delayed opened.
			temp.append("}");
			
			Storage.append(temp);
			
			// arg1 is 1 only for the FS ticket sent when service returns after a long outage.
			if (msg.arg1 == 1)
			{
				TMCoreMediator.getInstance().store(getTag(),
					Storage.toString());
				Storage.delete(0, Storage.length());
			}
			
			break;

		default:
			break;
		}

		// Returning false lets the Handler's own handleMessage run as well; the plain Handler
		// created here does nothing with it.
		return false;
	}
}
