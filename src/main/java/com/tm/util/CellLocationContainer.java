package com.tm.util;

import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

/**
 * class provides the ability to comapre and serialize 
 * GSMCellLocation and CDMACellLocation objects and directly
 * comparable to each other
 *
 */
public class CellLocationContainer {
	/**
	 * Invalid cell type
	 */
	public final int INVALID = -1;
	/**
	 * GSM cell type
	 */
	public final int GSM = 1;
	/**
	 * CDMA cell type
	 */
	public final int CDMA = 2;
	
	/**
	 * Containing type or { @link #INVALID } 
	 */
	public int Type = -1;
	/**
	 * CDMA base station id or -1 if invalid
	 */
	public int mBaseStationId = -1;
	/**
	 * CDMA system id or -1 if invalid
	 */
	public int mSystemId = -1;
	/**
	 * CDMA network id or -1 if invalid
	 */
	public int mNetworkId = -1;
	/**
	 * CDMA base station latitude or
	 * { @link Integer#MAX_VALUE } if invalid
	 */
	public int mBaseStationLatitude = Integer.MAX_VALUE;
	/**
	 * CDMA base station longitude or
	 * { @link Integer#MAX_VALUE } if invalid
	 */
	public int mBaseStationLongitude = Integer.MAX_VALUE;
	
	
	/**
	 * GSM LAC of current cell or -1 if invalid
	 */
	public int mLac = -1;
	/**
	 * GSM CID of current cell or -1 if invalid
	 */
	public int mCid = -1;
	
	/**
	 * Method sets and parses the given cell specific type and parameters
	 * 
	 * @param _cell {@link CellLocation} object containg real cell
	 * 				which should be parsed. If {@link CellLocation} is not
	 * 				null and is neither {@link GsmCellLocation} nor
	 * 				{@link CdmaCellLocation} the output will be { @link #INVALID }.
	 */
	public void setCellLocation(CellLocation _cell) {
		// Type is reset first so a null or unknown cell ends as INVALID. Fields of the other cell
		// type are not reset and keep earlier values.
		Type = INVALID;
		if ( _cell == null ) {
			return;
		} else if (_cell instanceof GsmCellLocation) {
			GsmCellLocation cell = ((GsmCellLocation)_cell);
			Type = GSM;
			mLac = cell.getLac();
			mCid = cell.getCid();
			return;
		} else if (_cell instanceof CdmaCellLocation) {
			CdmaCellLocation cell = ((CdmaCellLocation)_cell);
			Type = CDMA;
			mBaseStationId = cell.getBaseStationId();
			mSystemId = cell.getSystemId();
			mNetworkId = cell.getNetworkId();
			mBaseStationLatitude = cell.getBaseStationLatitude();
			mBaseStationLongitude = cell.getBaseStationLongitude();
			return;
		}
	}
	
	
	/**
	 * Method to create a deep copy of the current instance
	 * 
	 * @param _copy {@link CellLocationContainer} object which 
	 * 				should be copied
	 */
	public void copy(final CellLocationContainer _copy) {
		// All eight fields are copied, including those not belonging to the current Type.
		Type					= _copy.Type;
		mBaseStationId			= _copy.mBaseStationId;
		mSystemId				= _copy.mSystemId;
		mNetworkId				= _copy.mNetworkId;
		mBaseStationLatitude	= _copy.mBaseStationLatitude;
		mBaseStationLongitude	= _copy.mBaseStationLongitude;
		mLac					= _copy.mLac;
		mCid					= _copy.mCid;
	}
	
	/**
	 * Returns a serialized Cell Location with format 
	 * GSM: LAC#CID 		CDMA: System id#Network id#base station id#longitude#latitude
	 * @return Formatted serialized value of containing cell
	 */
	@Override
	public String toString( ) {
		StringBuilder result = new StringBuilder();
		
		// An invalid cell is written as "null". GSM gives "LAC#CID", e.g. "12#345".
		if (Type == INVALID) {
			result.append("null");
		} else if (Type == GSM) {
			result.append(mLac + "#");
			result.append(mCid);
		} else if (Type == CDMA) {
			result.append(mSystemId + "#");
			result.append(mNetworkId + "#");
			result.append(mBaseStationId + "#");
			result.append(mBaseStationLongitude + "#");
			result.append(mBaseStationLatitude + "#");
		}
		return result.toString();
	}
	
	/**
	 * Parses a serialized Cell Location with format
	 *  GSM: LAC#CID    CDMA: System id#Network id#base station id#longitude#latitude
	 * @param _value Serialized value to parse
	 */
	public void parse(String _value) {
		if ( _value == null || _value == "" ) {
			Type = INVALID;
			return;
		}
		
		// Two parts are read as GSM and five as CDMA. Any other count gives INVALID, including the
		// single part of a serialized "null".
		String[] values = _value.split("\\#");
		
		if( values.length == 2 ) {
			Type									= GSM;
			// A non-numeric part throws NumberFormatException after Type has already been changed.
			mLac									= Integer.parseInt(values[0]);
			mCid									= Integer.parseInt(values[1]);
		} else if( values.length == 5) {
			Type									= CDMA;
			mSystemId								= Integer.parseInt(values[0]);
			mNetworkId								= Integer.parseInt(values[1]);
			mBaseStationId							= Integer.parseInt(values[2]);
			mBaseStationLongitude					= Integer.parseInt(values[3]);
			mBaseStationLatitude					= Integer.parseInt(values[4]);
		} else {
			Type = INVALID;
		}
	}
	
	/**
	 * Compares the value of given {@link CellLocationContainer} with the 
	 * current one and returns true if they have the same content.
	 * 
	 * @param _cell Container object to compare with
	 * @return TRUE if the given value is the same as the current objects
	 *         content; FALSE otherwise
	 */
	public boolean equals(CellLocationContainer _cell) {
		// Types must match, and two INVALID containers fall through to false, so they are never
		// equal. Only the fields of the current type are compared.
		if ( _cell == null || Type != _cell.Type ) {
			return false;
		}
		if( Type == GSM ) {
			if( mLac == _cell.mLac && mCid == _cell.mCid ) {
				return true;
			}
		} else if( Type == CDMA ) {
			/*
			 * compare everything
			 */
			if( mSystemId == _cell.mSystemId && mNetworkId == _cell.mNetworkId && mBaseStationId == _cell.mBaseStationId && 
				mBaseStationLongitude == _cell.mBaseStationLongitude && mBaseStationLatitude == _cell.mBaseStationLatitude) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Create a hashcode for the
	 * mcc/mnc equals algorithm
	 * 
	 * @return hashcode for mcc/mnc
	 */
	@Override
	public int hashCode() {
		// Latitude and longitude are not mixed in. equals(CellLocationContainer) is an overload,
		// so callers using equals(Object) do not reach it.
		final int	prime	= 31;
		int			result	= 17;
		result	= prime * result + Type;
		result	= prime * result + mBaseStationId;
		result	= prime * result + mSystemId;
		result	= prime * result + mNetworkId;
		result	= prime * result + mLac;
		result	= prime * result + mCid;
		return result;
	}
}
