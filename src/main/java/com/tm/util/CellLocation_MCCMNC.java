package com.tm.util;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.tm.monitoring.TMCoreMediator;

/**
 * class provides the ability to compare and serialize 
 * {@link GsmCellLocation} and {@link CdmaCellLocation} objects and directly
 * comparable to each other and {@link CellLocationContainer}
 * 
 * <br/>
 * Add {@link #NetworkType}, {@link #Roaming} and {@link #MCCMNC}
 * 
 */
public class CellLocation_MCCMNC {
	/**
	 * Network type as defined in {@link TelephonyManager} starting with
	 * {@link TelephonyManager#NETWORK_TYPE_UNKNOWN} etc.
	 */
	public int					NetworkType	= 0;
	
	/**
	 * Current cell location as defined by {@link CellLocationContainer}
	 */
	public CellLocationContainer Cell		= new CellLocationContainer();

	/**
	 * The registered mcc/mnc 
	 */
	public Integer				MCCMNC		= 0;
	
	/**
	 * TRUE if registered to a different mcc/mnc than SIM
	 */
	public boolean				Roaming	= false;
	
	/**
	 * Will set network type to {@link TelephonyManager#NETWORK_TYPE_UNKNOWN}
	 * and roaming to false
	 */
	public CellLocation_MCCMNC( ) {
		NetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
		Roaming = false;
	}
	
	/**
	 * Compares the value of given {@link CellLocation_MCCMNC} with the 
	 * current one and returns true if they have the same content.
	 * 
	 * @param o Container object to compare with
	 * @return TRUE if the given value is the same as the current objects
	 *         content; FALSE otherwise
	 */
	@Override
	public boolean equals(Object o) {
		// Equal only when cell, MCCMNC, network type and roaming all match. Because Cell
		// comparison follows CellLocationContainer.equals, two instances with invalid cells are
		// never equal.
		if( o instanceof CellLocation_MCCMNC ) {
			CellLocation_MCCMNC cell = (CellLocation_MCCMNC)o;
			if ( o == null || !this.Cell.equals(cell.Cell) || 
					!this.MCCMNC.equals(cell.MCCMNC) ||
					NetworkType		!= cell.NetworkType		 ||
					Roaming			!= cell.Roaming 
				) {
				return false;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Set network type, mcc/mnc and store
	 * cell location
	 * 
	 * @param _cell cell location of current phone
	 * @param _MCCMNC mcc/mnc of current phone
	 * @param _Roaming TRUE if in roaming
	 */
	public void setCellLocation(CellLocation _cell, Integer _MCCMNC, int _NetworkType, boolean _Roaming) {
		// The existing Cell container is updated in place rather than replaced.
		this.Cell.setCellLocation(_cell);
		this.MCCMNC = _MCCMNC;
		this.NetworkType = _NetworkType;
		this.Roaming = _Roaming;
	}
	
	/**
	 * Method to create a deep copy of the current instance
	 * 
	 * @param _copy {@link CellLocation_MCCMNC} object which 
	 * 				should be copied
	 */
	public void copy(final CellLocation_MCCMNC _copy) {
		// Cell contents go into this instance's own container, so the two objects do not share it
		// afterwards.
		this.Cell.copy( _copy.Cell );
		this.MCCMNC			= _copy.MCCMNC;
		this.NetworkType	= _copy.NetworkType;
		this.Roaming		= _copy.Roaming;
	}
	
	/**
	 * Serializes the object to <br/>
	 * MCCMNC|(see {@link CellLocationContainer#toString()})|NetworkType|Roaming(0,1)
	 * <br/>
	 * e.g 22420|12312#11231|13|0
	 * 
	 * @return serialized object
	 */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		
		// An invalid cell appears as null between the separators.
		result.append( this.MCCMNC + "|");
		result.append( this.Cell );
		result.append( "|" + this.NetworkType);
		result.append( "|" + (this.Roaming ? "1" : "0") );
		
		return result.toString( );
	}
	
	/**
	 * Function uses mcc/mnc in combination with CELL ID and CDMA Cell location to hash
	 * their location as string in order to compare
	 * 
	 * @return current location of phone
	 */
	public static String hashCurrentCell() {
		// Format is operator;lac;cid;[r]type for GSM and operator;sid;nid;bsid;[r]type for CDMA.
		// The roaming "r" sits directly before the network type, with no separator.
		TelephonyManager	mTelephonyManager	= (TelephonyManager)TMCoreMediator.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
		final CellLocation _cell				= TMCoreMediator.getCellLocation(mTelephonyManager);
		StringBuilder		sb				= new StringBuilder();
		
		sb.append( mTelephonyManager.getNetworkOperator() );
		sb.append(";");
		if ( _cell != null && _cell instanceof GsmCellLocation) {
			final GsmCellLocation cell = (GsmCellLocation)_cell;
			sb.append( cell.getLac() );
			sb.append(";");

			sb.append( cell.getCid() );
			sb.append(";");
		} else if ( _cell != null && _cell instanceof CdmaCellLocation) {
			final CdmaCellLocation cell = (CdmaCellLocation)_cell;
			sb.append( cell.getSystemId() );
			sb.append(";");
			
			sb.append( cell.getNetworkId() );
			sb.append(";");
			
			sb.append( cell.getBaseStationId() );
			sb.append(";");
		} else {
			// With no known cell this gives "operator;;;type".
			sb.append(";;");
		}
		if( mTelephonyManager.isNetworkRoaming() ) {
			sb.append("r");
		}
		sb.append( mTelephonyManager.getNetworkType() );
		
		return sb.toString();
	}

	/**
	 * Create a hashcode for the
	 * mcc/mnc equals algorithm
	 * 
	 * @return hashcode 
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 23;
		result = prime * result + MCCMNC;
		result = prime * result + ((Cell == null) ? 0 : Cell.hashCode());
		result = prime * result + NetworkType;
		result = 32 * result + (Roaming ? 1 : 0);
		return result;
	}
}
