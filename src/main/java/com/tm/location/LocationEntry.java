package com.tm.location;

import android.location.Location;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;

import com.tm.util.ToolsApi;

/**
 * LocationEntry represents one location fix
 *
 */

public class LocationEntry
{
	protected int ServState = -1;
	protected CharSequence csCell;
	protected int Longitude;
	protected int Latitude;
	protected long Time;
	protected short Accuracy;
	protected short Speed;
	protected byte ProviderId;
	protected CharSequence csSignalLevel;

	protected StringBuilder wifiscan;

	private static final short SHORT_UNKNOWN = -1;

	/**
	 * Coordinates are stored as microdegrees, truncated toward zero. For example, 48.137154°
	 * becomes 48137154. Values are clamped to the int range.
	 */
	public LocationEntry(Location _loc, String _sCell,ServiceState _servicestate, StringBuilder wifiscan)
	{
		this.Longitude		= double2Int(_loc.getLongitude() * 1E6d);
		this.Latitude		= double2Int(_loc.getLatitude()  * 1E6d);
		this.Time	  		= _loc.getTime();
		this.wifiscan		= wifiscan;

		// A missing accuracy or speed is marked with SHORT_UNKNOWN (-1).
		if (_loc.hasAccuracy())
			this.Accuracy 	= double2Short(_loc.getAccuracy());
		else this.Accuracy 	= SHORT_UNKNOWN;
		if (_loc.hasSpeed())
			this.Speed	  		= double2Short(_loc.getSpeed());
		else
			this.Speed	  		= SHORT_UNKNOWN;
		this.ProviderId		= ToolsApi.LocationProviderToProviderId(_loc);
		this.csCell	  		= _sCell;
		// ServState stays -1 when no ServiceState is given.
		if (_servicestate != null)
			this.ServState = _servicestate.getState();
	}

	public LocationEntry(Location _loc, String _sCell,ServiceState _servicestate, int _networkType, SignalStrength _sigStrength, StringBuilder wifiscan)
	{
		this(_loc, _sCell, _servicestate, wifiscan);
		this.csSignalLevel = null;
		String tempSignal;

		if (_sigStrength != null)
		{
			if (ToolsApi.isLTE(_networkType))
				this.csSignalLevel = ToolsApi.getLteSignalStrength(_sigStrength, _networkType);
			else if (_sigStrength.isGsm()) {
				final int iGsmSig = _sigStrength.getGsmSignalStrength();
				// -1 and 99 are skipped as unknown GSM readings, so no "sg" field is written.
				if (iGsmSig != -1 && iGsmSig != 99) {
					tempSignal = "sg{" + iGsmSig + "}";
					this.csSignalLevel = tempSignal;
				}
			} else
			{
				final int cdmaLevel = _sigStrength.getCdmaDbm();
				final int evdoLevel = _sigStrength.getEvdoDbm();
				// The "s1" field is written unless both readings are -1.
				if ((cdmaLevel != -1) || (evdoLevel != -1))
				{
					tempSignal = "s1{" + cdmaLevel + "#" + evdoLevel + "}";
					this.csSignalLevel = tempSignal;
				}
			}
		}
	}

	public void toServerMesssage(StringBuilder _sb)
	{
		if (_sb == null)
			return;

		try
		{
			_sb.append("l{");
			// Hex of a negative int is its two's complement, so -500000 is written as "fff85ee0".
			_sb.append("x{" + Integer.toHexString(this.Longitude) + "#" + Integer.toHexString(this.Latitude) + "#" + Long.toHexString(this.Time) + "#"
					+ this.ProviderId);
			if (this.Accuracy != SHORT_UNKNOWN)
				_sb.append("#" + this.Accuracy);
			else
				_sb.append("#");
			if (this.Speed != SHORT_UNKNOWN)
				_sb.append("#" + this.Speed);
			_sb.append("}");

			if ((this.csCell != null) && (this.csCell.length() > 0))
				_sb.append("c{"+ this.csCell + "}");
			if (this.csSignalLevel != null)
				_sb.append(this.csSignalLevel);
			_sb.append("s{"+ this.ServState + "}");
			// A wifiscan of length 0 or 1 is not appended.
			if ((this.wifiscan != null) && (this.wifiscan.length() > 1))
				_sb.append(this.wifiscan);
		}
		catch (Exception e)
		{
		}
		finally
		{
			// The closing brace is written even if building the entry fails halfway.
			_sb.append("}");
		}
	}

	private static int double2Int(double _d)
	{
		int result;

		if (_d >= Integer.MAX_VALUE)
			result = Integer.MAX_VALUE;
		else if (_d <= Integer.MIN_VALUE)
			result = Integer.MIN_VALUE;
		else
			result = (int)_d;

		return result;
	}

	/**
	 * Clamps to the short range. A real value of -1, such as -1.5 truncated, becomes -2 so it
	 * cannot be mistaken for SHORT_UNKNOWN.
	 */
	private static short double2Short(double _d)
	{
		short result;
		if (_d >= Short.MAX_VALUE)
			result = Short.MAX_VALUE;
		else if (_d <= Short.MIN_VALUE)
			result = Short.MIN_VALUE;
		else
		{
			result = (short)_d;
			if (result == -1)
				result = -2;
		}

		return result;
	}
}
