/*
 * Holds one CDMA cell as system id, network id, base station id and base station longitude and
 * latitude, filled from a legacy CdmaCellLocation, from a CellInfo, or from a "#"-separated
 * string. Each public path runs the private constructor first, then copies the five values,
 * rebuilds a CdmaCellLocation from them in buildLocation and caches isValid into valid. toString
 * writes the fields in the exact order the String[] constructor reads them back, so the text
 * round-trips.
 */
package com.tm.cell;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.cdma.CdmaCellLocation;

import com.tm.cell.CellSnapshot.ServiceType;
import com.tm.network.NetworkTypes.NetworkType;
import com.tm.cell.CellLocation2;

/**
 * The base constructor runs first and already adds ServiceType.UNKNOWN, so a CDMA cell ends up
 * with UNKNOWN plus VOICE, DATA and SMS.
 */
public class CdmaCellData extends CellData {

	private int systemId;
	private int networkId;
	private int baseStationId;
	private int longitude;
	private int latitude;

	private CdmaCellData() {
		networkType = NetworkType.CDMA;
		serviceTypes.add(ServiceType.VOICE);
		serviceTypes.add(ServiceType.DATA);
		serviceTypes.add(ServiceType.SMS);
		// Replaces the current network that the base constructor stored with a fresh NETWORK-typed
		// location.
		network = new CellLocation2(CellLocation2.Type.NETWORK);
	}

	@TargetApi(Build.VERSION_CODES.ECLAIR)
	CdmaCellData(CdmaCellLocation cdmaCellLocation) {
		this();
		// Set before buildLocation and then overwritten by the rebuilt location built from the
		// same values.
		this.location = cdmaCellLocation;
		baseStationId = cdmaCellLocation.getBaseStationId();
		systemId = cdmaCellLocation.getSystemId();
		networkId = cdmaCellLocation.getNetworkId();
		latitude = cdmaCellLocation.getBaseStationLatitude();
		longitude = cdmaCellLocation.getBaseStationLongitude();
		buildLocation();
		valid = isValid();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	CdmaCellData(CellInfo cellInfo) {
		this();
		CellIdentityCdma cellIdentity = ((CellInfoCdma) cellInfo).getCellIdentity();
		if (cellIdentity == null) {
			// Returning here leaves the ids at zero, location null, valid false and the timestamp
			// from the base constructor.
			return;
		}
		baseStationId = cellIdentity.getBasestationId();
		systemId = cellIdentity.getSystemId();
		networkId = cellIdentity.getNetworkId();
		latitude = cellIdentity.getLatitude();
		longitude = cellIdentity.getLongitude();
		buildLocation();
		valid = isValid();

		// Taken from the CellInfo instead of the base constructor's current time.
		timeStamp = cellInfo.getTimeStamp();
	}

	CdmaCellData(String[] parts) {
		this();
		// Only exactly five parts are parsed; any other count, or any unparsable part, leaves
		// every field at zero, so the result is invalid. Example: "4#5#6#7#8" gives systemId 4,
		// networkId 5, baseStationId 6, longitude 7, latitude 8.
		if (parts != null && parts.length == 5) {
			try {
				systemId = Integer.parseInt(parts[0]);
				networkId = Integer.parseInt(parts[1]);
				baseStationId = Integer.parseInt(parts[2]);
				longitude = Integer.parseInt(parts[3]);
				latitude = Integer.parseInt(parts[4]);
			} catch (Exception e) {
				systemId = 0;
				networkId = 0;
				baseStationId = 0;
				longitude = 0;
				latitude = 0;
			}
		}
		buildLocation();
		valid = isValid();
	}

	@TargetApi(Build.VERSION_CODES.ECLAIR)
	private void buildLocation() {
		CdmaCellLocation cdmaLocation = new CdmaCellLocation();
		cdmaLocation.setCellLocationData(baseStationId, latitude, longitude, systemId, networkId);
		this.location = cdmaLocation;
	}

	@Override
	public boolean isValid() {
		// Coordinates are ignored: a cell is valid when any one of the three ids is positive.
		return baseStationId > 0 || networkId > 0 || systemId > 0;
	}

	@Override
	public String toString() {
		return new StringBuilder().append(systemId).append("#").append(networkId).append("#").append(baseStationId)
				.append("#").append(longitude).append("#").append(latitude).toString();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CdmaCellData))
			return false;
		if (o == this)
			return true;
		CdmaCellData data = (CdmaCellData) o;
		if (systemId != data.systemId || networkId != data.networkId || baseStationId != data.baseStationId
				|| latitude != data.latitude || longitude != data.longitude)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Uses only the three ids; equals also compares the coordinates, so equal objects still
		// hash alike.
		int result = 17;
		result = 31 * result + baseStationId;
		result = 31 * result + systemId;
		result = 31 * result + networkId;
		return result;
	}
}
