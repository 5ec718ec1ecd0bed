/*
 * Describes a CDMA cell by base station, network and system id plus base station latitude and
 * longitude, read from either a legacy CdmaCellLocation or a CellIdentityCdma. The ids default to
 * -1 and the coordinates to 0, and these defaults stay when the source is null. The inherited mcc,
 * mnc, cid and lac are never set here, so they stay at -1.
 */
package com.tm.cell.identity;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.cdma.CdmaCellLocation;

public class CdmaCellIdentity extends CellIdentity {

	private int baseStationId = -1;
	private int networkId = -1;
	private int systemId = -1;
	private int latitude = 0;
	private int longitude = 0;

	/**
	 * Every public constructor starts here, so the radio type is always CDMA.
	 */
	private CdmaCellIdentity() {
		super();
		radioType = RadioType.CDMA;
	}

	public CdmaCellIdentity(CdmaCellLocation cdma) {
		this();
		if (cdma != null) {
			baseStationId = cdma.getBaseStationId();
			networkId = cdma.getNetworkId();
			systemId = cdma.getSystemId();
			latitude = cdma.getBaseStationLatitude();
			longitude = cdma.getBaseStationLongitude();
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public CdmaCellIdentity(CellIdentityCdma cdma) {
		this();
		if (cdma != null) {
			baseStationId = cdma.getBasestationId();
			networkId = cdma.getNetworkId();
			systemId = cdma.getSystemId();
			latitude = cdma.getLatitude();
			longitude = cdma.getLongitude();
		}
	}

	public int getBaseStationId() {
		return baseStationId;
	}

	public int getNetworkId() {
		return networkId;
	}

	public int getSystemId() {
		return systemId;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
	public String toString() {
		// Tag "t{1}" marks CDMA; example: ids 7, 2 and 5 at coordinates 0,0 give
		// "t{1}bi{7}ni{2}si{5}la{0}lo{0}".
		return "t{1}" + "bi{" + baseStationId + "}" + "ni{" + networkId + "}" + "si{" + systemId + "}" + "la{" +
				latitude + "}" + "lo{" + longitude + "}";
	}
}
